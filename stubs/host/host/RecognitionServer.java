/*
 * Local stand-in for the recognition websocket: a Java-WebSocket WebSocketServer on 127.0.0.1 at
 * a free port that speaks the protocol of the app's myscript beans (applicationKey, hmacChallenge,
 * hmac, init, reset, start, textResult, error). It checks the client's HMAC-SHA512 of its
 * challenge against its key (by default the app's applicationKey + hmacKey placeholders). It
 * cannot read handwriting: a textResult tells what it received, "<n> strokes, <m> points
 * (<language>)".
 */
package host;

import android.content.Context;

import com.alvenia.digitizer.myscript.bean.ErrorResponse;
import com.alvenia.digitizer.myscript.bean.HcCheckRequest;
import com.alvenia.digitizer.myscript.bean.HcResponse;
import com.alvenia.digitizer.myscript.bean.InitResponse;
import com.alvenia.digitizer.myscript.bean.RecognitionRequest;
import com.alvenia.digitizer.myscript.bean.RecognitionResponse;
import com.alvenia.digitizer.myscript.bean.ResetResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import common.lib.android.util.tools.PreferenceUtil;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RecognitionServer extends WebSocketServer {
    public static final String APP_KEYS = "YOUR_APPLICATION_KEY" + "YOUR_HMAC_KEY";
    public static final String SESSION_TIME_LIMIT = "Text websocket session time limit exceeded ";
    public static final String BAD_HMAC = "Access not granted: wrong HMAC";

    /** Connections opened so far. */
    public final AtomicInteger connections = new AtomicInteger();
    /** Message types received, in order, over all connections. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** Every start request received. */
    public final List<RecognitionRequest> starts = Collections.synchronizedList(new ArrayList<RecognitionRequest>());

    private final Gson gson = new Gson();
    private final String key;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile String nextError;
    /**
     * Java-WebSocket 1.3.9's server can lose a write: its selector, done with a connection's queue,
     * sets the connection back to reading even when a frame sent meanwhile from another thread
     * waits, and that frame stays unsent. This repeats the demand while a connection has frames
     * waiting.
     */
    private final ScheduledExecutorService writes = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "recognition-writes");
        thread.setDaemon(true);
        return thread;
    });

    /** One client's state: its challenge, and whether its HMAC was accepted. */
    private static class Session {
        String challenge;
        boolean granted;
    }

    /** Checks HMACs keyed with key (the app's are APP_KEYS); started and listening on return. */
    public RecognitionServer(String key) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.key = key;
        setReuseAddr(true);
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("recognition server did not start");
        }
        writes.scheduleWithFixedDelay(() -> {
            try {
                for (WebSocket conn : new ArrayList<>(getConnections())) {
                    if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                        onWriteDemand(conn);
                    }
                }
            } catch (RuntimeException e) {
                // the connections changed while read, or one closed: the next round looks again
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    public RecognitionServer() throws InterruptedException {
        this(APP_KEYS);
    }

    /** Points the app's RECOGNITION_URL setting at this server. */
    public void pointAppAt(Context context) {
        PreferenceUtil.putString(context, "RECOGNITION_URL", "ws://127.0.0.1:" + getPort());
    }

    /** The next start is answered with this error; SESSION_TIME_LIMIT also ends the session. */
    public void failNextStart(String message) {
        nextError = message;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        connections.incrementAndGet();
        conn.setAttachment(new Session());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        String type = new JsonParser().parse(message).getAsJsonObject().get("type").getAsString();
        received.add(type);
        switch (type) {
            case "applicationKey": {
                HcResponse challenge = new HcResponse();
                challenge.type = "hmacChallenge";
                challenge.challenge = session.challenge = UUID.randomUUID().toString();
                conn.send(gson.toJson(challenge));
                break;
            }
            case "hmac": {
                HcCheckRequest request = gson.fromJson(message, HcCheckRequest.class);
                session.granted = session.challenge != null && session.challenge.equals(request.challenge)
                        && hmac(session.challenge).equals(request.hmac);
                if (session.granted) {
                    InitResponse init = new InitResponse();
                    init.type = "init";
                    init.result = "success";
                    conn.send(gson.toJson(init));
                } else {
                    error(conn, BAD_HMAC);
                }
                break;
            }
            case "reset": {
                if (granted(conn, session)) {
                    ResetResponse reset = new ResetResponse();
                    reset.type = "reset";
                    reset.result = "success";
                    conn.send(gson.toJson(reset));
                }
                break;
            }
            case "start": {
                if (!granted(conn, session)) {
                    break;
                }
                RecognitionRequest request = gson.fromJson(message, RecognitionRequest.class);
                starts.add(request);
                String failure = nextError;
                if (failure != null) {
                    nextError = null;
                    error(conn, failure);
                    if (SESSION_TIME_LIMIT.equals(failure)) {
                        conn.close();
                    }
                    break;
                }
                conn.send(gson.toJson(result(request)));
                break;
            }
            default:
                error(conn, "Unknown message type " + type);
        }
    }

    private boolean granted(WebSocket conn, Session session) {
        if (!session.granted) {
            error(conn, "Access not granted");
        }
        return session.granted;
    }

    /** Lower-case hex HMAC-SHA512 of the challenge, keyed with this server's key. */
    private String hmac(String challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text tells the strokes and points received and the language asked for. */
    private static RecognitionResponse result(RecognitionRequest request) {
        int strokes = 0;
        int points = 0;
        for (RecognitionRequest.InputUnits unit : request.inputUnits) {
            for (RecognitionRequest.InputUnits.Components component : unit.components) {
                if ("stroke".equals(component.type)) {
                    strokes++;
                    points += component.x.size();
                }
            }
        }
        RecognitionResponse.Result.TextSegmentResult.Candidates candidate = new RecognitionResponse.Result.TextSegmentResult.Candidates();
        candidate.label = strokes + " strokes, " + points + " points (" + request.textParameter.language + ")";
        candidate.normalizedScore = 100;
        candidate.resemblanceScore = 1.0;
        candidate.children = new ArrayList<>();
        RecognitionResponse.Result.TextSegmentResult segment = new RecognitionResponse.Result.TextSegmentResult();
        segment.candidates = Collections.singletonList(candidate);
        RecognitionResponse response = new RecognitionResponse();
        response.type = "textResult";
        response.instanceId = UUID.randomUUID().toString();
        response.result = new RecognitionResponse.Result();
        response.result.textSegmentResult = segment;
        response.result.wordSegments = new ArrayList<>();
        return response;
    }

    private void error(WebSocket conn, String message) {
        ErrorResponse response = new ErrorResponse();
        response.type = "error";
        response.error = new ErrorResponse.Error();
        response.error.result = new ErrorResponse.Error.Result();
        response.error.result.message = message;
        response.error.result.error = "error";
        response.error.result.status = "400";
        conn.send(gson.toJson(response));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /** Stops listening and closes the open connections. */
    public void shutdown() throws InterruptedException {
        writes.shutdownNow();
        stop(1000);
    }
}
