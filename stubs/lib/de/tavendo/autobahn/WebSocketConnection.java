// Stand-in for Autobahn|Android (de.tavendo.autobahn) in this project, written from the project's callers.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

/**
 * A websocket client connection on Java-WebSocket. Its socket runs on a thread of its own; the
 * handler's callbacks are posted to the Looper of the thread that called connect, or to the main
 * Looper if that thread has none.
 */
public class WebSocketConnection {
    private static final String LOG_TAG = "WebSocketConnection";

    private WebSocketClient mClient;
    private Handler mHandler;

    public void connect(String wsUri, final WebSocketConnectionHandler handler) throws WebSocketException {
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid websocket URI " + wsUri, e);
        }
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());

        mClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                final byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onBinaryMessage(payload);
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                Log.d(LOG_TAG, "closed " + code + " " + reason + (remote ? " by the server" : ""));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onClose(code, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // Java-WebSocket follows every fatal error with onClose, which tells the handler.
                Log.w(LOG_TAG, "websocket error", ex);
            }
        };
        mClient.connect();
    }

    public boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    /**
     * A message given while the connection is not open is dropped.
     */
    public void sendTextMessage(String payload) {
        if (isConnected()) {
            mClient.send(payload);
        } else {
            Log.w(LOG_TAG, "not connected, message dropped");
        }
    }

    public void disconnect() {
        if (mClient != null) {
            mClient.close();
        }
    }
}
