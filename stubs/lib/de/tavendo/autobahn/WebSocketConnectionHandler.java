// Stand-in for Autobahn|Android (de.tavendo.autobahn) in this project, written from the project's callers.
package de.tavendo.autobahn;

/**
 * Callbacks of one WebSocketConnection, delivered on the thread that called connect (or the main
 * thread if that one had no Looper). Override the ones you need.
 */
public class WebSocketConnectionHandler {

    public void onOpen() {
    }

    /**
     * @param code the close code of the socket (1000 normal; -1 when the connection could not
     *             be made)
     */
    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }

    /**
     * A text message as UTF-8 bytes; this connection passes text to onTextMessage only.
     */
    public void onRawTextMessage(byte[] payload) {
    }

    public void onBinaryMessage(byte[] payload) {
    }
}
