// Stand-in for Autobahn|Android (de.tavendo.autobahn) in this project, written from the project's callers.
package de.tavendo.autobahn;

/**
 * Thrown by WebSocketConnection.connect when the connection cannot be started.
 */
public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
