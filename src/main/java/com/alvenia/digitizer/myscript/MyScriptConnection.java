package com.alvenia.digitizer.myscript;

import com.alvenia.digitizer.DigitizerApplication;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import common.lib.android.util.tools.PreferenceUtil;

/**
 * One websocket to the recognition server. A socket can be opened once; a closed one is replaced
 * through create. The server's address is the setting RECOGNITION_URL.
 */
public class MyScriptConnection {
    public static final String DEFAULT_URL = "wss://cloud.myscript.com/api/v3.0/recognition/ws/text";

    public interface Listener {
        void onOpen(ServerHandshake handshakedata);

        void onMessage(String message);

        void onClose(int code, String reason, boolean remote);

        void onError(Exception ex);
    }

    private final WebSocketClient client;
    private boolean started;

    private MyScriptConnection(URI uri, final Listener listener) {
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                listener.onOpen(handshakedata);
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onClose(code, reason, remote);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
    }

    /**
     * The existing connection while it can still be used, otherwise a new one.
     */
    public static MyScriptConnection create(MyScriptConnection existing, Listener listener) {
        if (existing != null && !existing.client.isClosed() && !existing.client.isClosing()) {
            return existing;
        }
        String url = PreferenceUtil.getString(DigitizerApplication.getInstance(), "RECOGNITION_URL", DEFAULT_URL);
        return new MyScriptConnection(URI.create(url), listener);
    }

    public boolean isReady() {
        return client.isOpen();
    }

    /**
     * Opens the socket; a second call does nothing.
     */
    public void connect() {
        if (!started) {
            started = true;
            client.connect();
        }
    }

    public void send(String text) {
        client.send(text);
    }

    public void close() {
        client.close();
    }
}
