/*
 * Holds one process-wide WebSocket connection as static state, together with the URI and handler
 * needed to rebuild it. createConnection must be called first to record these, and connect,
 * disconnect and reconnect then replace or drop the connection. The killed flag records whether
 * disconnect was the last request. Callbacks reach the caller's handler through a wrapper that
 * keeps only a weak reference, so the connection does not keep the handler alive, and once the
 * handler is collected its events are dropped.
 */
package com.draralor.automap.webSocket;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.lang.ref.WeakReference;

public class WebSocket {

    private final static String LOG_TAG = "WebSocket";

    private static WebSocketConnection sConnection;
    private static String sWsUri;
    private static WebSocketConnectionHandler sWebSocketHandler;

    /**
     * These key names are shared by outgoing and incoming JSON messages, one naming the command
     * type and the other its payload.
     */
    public static String WS_COMMAND = "command";
    public static String WS_DATA = "data";

    private static boolean sKilled = false;

    public static void createConnection(String wsUri, WebSocketConnectionHandler webSocketHandler) throws WebSocketException {
        sWsUri = wsUri;
        sWebSocketHandler = webSocketHandler;
        connect();
    }

    private static void connect() throws WebSocketException {
        sConnection = new WebSocketConnection();
        // Clearing the flag before connecting marks the new connection as wanted again after an
        // earlier disconnect.
        setKilled(false);
        sConnection.connect(sWsUri, new WeakReferencedConnectionHandler(sWebSocketHandler));
    }

    public static void disconnect() {
        setKilled(true);
        if (sConnection != null && sConnection.isConnected()) {
            sConnection.disconnect();
        }
        // Both fields are cleared even when the connection was not open, so a later connect needs
        // the handler to be set again first.
        sConnection = null;
        sWebSocketHandler = null;
    }

    public static void reconnect() throws WebSocketException {
        // disconnect clears the handler, so it is saved here and restored before connect, and
        // without this the new connection would wrap a null handler.
        WebSocketConnectionHandler handler = sWebSocketHandler;
        disconnect();
        sWebSocketHandler = handler;
        connect();
    }

    public static WebSocketConnection getConnection() {
        return sConnection;
    }

    public static void setKilled(Boolean killedNewValue) {
        sKilled = killedNewValue;
    }

    public static boolean isKilled() {
        return sKilled;
    }

    /**
     * This is true only while a connection object exists and reports itself as connected.
     */
    public static boolean isWSConnected() {
        return sConnection != null && sConnection.isConnected();
    }

    /**
     * This class wraps WebSocketConnectionHandler and holds only a weak reference to it
     */
    private static class WeakReferencedConnectionHandler extends WebSocketConnectionHandler {

        /**
         * Every callback checks this reference and returns silently once the target has been
         * garbage collected.
         */
        WeakReference<WebSocketConnectionHandler> mConnectionHandler;

        WeakReferencedConnectionHandler(WebSocketConnectionHandler connectionHandler) {
            mConnectionHandler = new WeakReference<WebSocketConnectionHandler>(connectionHandler);
        }

        @Override
        public void onOpen() {
            if (mConnectionHandler != null && mConnectionHandler.get() != null) {
                mConnectionHandler.get().onOpen();
            }
        }

        @Override
        public void onClose(int code, String reason) {
            if (mConnectionHandler != null && mConnectionHandler.get() != null) {
                mConnectionHandler.get().onClose(code, reason);
            }
        }

        @Override
        public void onTextMessage(String payload) {
            if (mConnectionHandler != null && mConnectionHandler.get() != null) {
                mConnectionHandler.get().onTextMessage(payload);
            }
        }

        @Override
        public void onRawTextMessage(byte[] payload) {
            if (mConnectionHandler != null && mConnectionHandler.get() != null) {
                mConnectionHandler.get().onRawTextMessage(payload);
            }
        }

        @Override
        public void onBinaryMessage(byte[] payload) {
            if (mConnectionHandler != null && mConnectionHandler.get() != null) {
                mConnectionHandler.get().onBinaryMessage(payload);
            }
        }
    }
}
