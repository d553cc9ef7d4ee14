/*
 * Runs handwriting recognition for a stored picture over a websocket, as a bound Android service.
 * A client binds, sets a RecognitionListener and calls startRecognition; the service keeps the
 * picture and language, reports code 2, then on its background handler thread either sends a reset
 * on a ready connection or connects, and onOpen sends an init request. onMessage routes server
 * replies by their type field: a successful init or reset posts a RecognitionTask that sends the
 * picture's strokes, an HMAC challenge is answered, and a text result or error reaches the
 * listener with code 1 or 3. All outgoing sends run on the one handler thread.
 */
package com.alvenia.digitizer.myscript;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.google.gson.Gson;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.myscript.bean.ErrorResponse;
import com.alvenia.digitizer.myscript.bean.HcCheckRequest;
import com.alvenia.digitizer.myscript.bean.HcResponse;
import com.alvenia.digitizer.myscript.bean.InitRequest;
import com.alvenia.digitizer.myscript.bean.InitResponse;
import com.alvenia.digitizer.myscript.bean.RecognitionRequest;
import com.alvenia.digitizer.myscript.bean.RecognitionResponse;
import com.alvenia.digitizer.myscript.bean.ResetRequest;
import com.alvenia.digitizer.myscript.bean.ResetResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class MyScriptService extends Service implements MyScriptConnection.Listener {


    private LocalBinder binder;
    private MyScriptConnection connection;
    private Gson gson;
    private Handler handler;
    /**
     * Receives every result as text plus a code: 1 for recognized text, 2 with an empty string
     * when recognition starts, 3 for any error message.
     */
    private RecognitionListener listener;
    /**
     * Picture and language of the latest startRecognition call; each RecognitionTask copies them
     * when it is posted, so a later call changes what a pending init or reset goes on to
     * recognize.
     */
    private PictureBean picture;
    private String language;
    /**
     * Set by the session time-limit error, cleared by a text result or onDestroy, and read by
     * onClose to decide whether to reconnect; volatile so a write from one callback thread is seen
     * by another.
     */
    private volatile boolean sessionExpired = false;


    @Override
    public void onCreate() {
        super.onCreate();

        gson = new Gson();
        binder = new LocalBinder();

        // The connection field is still null here.
        connection = MyScriptConnection.create(connection, this);

        // One background thread with its own looper: every Runnable posted to handler runs there
        // in posting order, so init, HMAC, reset and recognition sends never overlap.
        HandlerThread handlerThread = new HandlerThread("myscript", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, without
        // redelivering the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread and the socket end with the service; no reconnect follows the close.
        sessionExpired = false;
        handler.getLooper().quit();
        connection.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.e("HGL", "onOpen: open websocket successful.");
        // The first message on a new socket is the init request; recognition waits for its success
        // reply.
        handler.post(new InitResetTask(gson, InitResetTask.OPERATION_INIT, connection));
    }

    @Override
    public void onMessage(String message) {

        Object response = null;
        try {
            // Only the type field is read first, to pick the bean for Gson; an unknown type leaves
            // response null, so none of the branches below fire.
            String type = new JSONObject(message).getString("type");
            if (type.equals("init")) {
                response = gson.fromJson(message, InitResponse.class);
            }
            if (type.equals("hmacChallenge")) {
                response = gson.fromJson(message, HcResponse.class);
            }
            if (type.equals("reset")) {
                response = gson.fromJson(message, ResetResponse.class);
            }
            if (type.equals("error")) {
                response = gson.fromJson(message, ErrorResponse.class);
            }
            if (type.equals("textResult")) {
                response = gson.fromJson(message, RecognitionResponse.class);
            }
        } catch (Exception e) {
            // Parse failures are reported with code 3, like server errors, and processing
            // continues with response null.
            listener.onResult(e.getMessage(), 3);
        }

        if (response instanceof ErrorResponse) {
            // An error with exactly this message marks the session expired and is not reported, so
            // that onClose reconnects when the socket closes.
            if (((ErrorResponse) response).error.result.message.equals("Text websocket session time limit exceeded ")) {
                sessionExpired = true;
            } else {
                listener.onResult(((ErrorResponse) response).error.result.message, 3);
            }
        }

        // Init and reset end the same way: a success reply starts sending the stored picture's
        // strokes, and any other result is dropped without telling the listener.
        if (response instanceof InitResponse) {
            if (((InitResponse) response).result.equals("success")) {
                handler.post(new RecognitionTask(picture, language, gson, connection, listener));
            }
        }
        if (response instanceof ResetResponse) {
            if (((ResetResponse) response).result.equals("success")) {
                handler.post(new RecognitionTask(picture, language, gson, connection, listener));
            }
        }

        if (response instanceof RecognitionResponse) {
            sessionExpired = false;
            // Only the first candidate is read, matching the single candidate asked for in
            // TextProperties.
            String resultString = ((RecognitionResponse) response).result.textSegmentResult.candidates.get(0).label;
            listener.onResult(resultString, 1);
        }


        if (response instanceof HcResponse) {
            // The challenge is answered with its HMAC, sent on the handler thread like every other
            // request.
            String challenge = ((HcResponse) response).challenge;
            HcCheckRequest request = new HcCheckRequest();
            request.challenge = challenge;
            request.hmac = createHmac(request.challenge);
            handler.post(new HmacCheckTask(gson, connection, request));
        }

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Every close replaces the connection object, whether or not a reconnect follows.
        connection = MyScriptConnection.create(null, this);
        // Reconnect right away only when the session was closed for exceeding its time limit
        if (sessionExpired) {
            connection.connect();
        }
    }

    @Override
    public void onError(Exception ex) {
        // Socket errors reach the listener with code 3.
        listener.onResult(ex.getMessage(), 3);
    }

    /**
     * Client handle returned by onBind; setCallback must come before startRecognition, which
     * reports to the listener at once.
     */
    public class LocalBinder extends Binder {
        public void setCallback(RecognitionListener listener) {
            MyScriptService.this.listener = listener;
        }

        public void startRecognition(PictureBean bean, String language) {
            MyScriptService.this.picture = bean;
            MyScriptService.this.language = language;
            listener.onResult("", 2);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The ready check runs on the handler thread: a ready socket only needs a
                    // reset before new strokes, otherwise connecting leads through onOpen to init.
                    connection = MyScriptConnection.create(connection, MyScriptService.this);
                    if (connection.isReady()) {
                        Log.e("HGL", "run: already ready, go.");
                        new InitResetTask(gson, InitResetTask.OPERATION_RESET, connection).run();
                    } else {
                        Log.e("HGL", "run: connect it.");
                        connection.connect();
                    }
                }
            });
        }
    }

    /**
     * Returns the hex HMAC-SHA512 of the challenge, keyed by the application key followed by the
     * HMAC key, both as default-charset bytes; the 64-byte digest gives a 128-character string.
     * Any crypto failure is rethrown unchecked.
     */
    private String createHmac(String challenge) {

        String applicationKey = "YOUR_APPLICATION_KEY";
        String hmacKey = "YOUR_HMAC_KEY";

        String localhmac = null;
        try {
            SecretKeySpec key = new SecretKeySpec((applicationKey + hmacKey).getBytes(), "HmacSHA512");
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(key);
            byte[] bytes = mac.doFinal(challenge.getBytes());
            localhmac = toHex(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return localhmac;
    }

    /**
     * Lowercase hex, two digits per byte: byte -1 masks to 255 and gives ff, byte 10 gives a and
     * is padded to 0a. Null or empty input returns null.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (byte b : bytes) {
            int v = b & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }


    /**
     * Sends an init or a reset request, chosen by operation; the success reply to either makes
     * onMessage post a RecognitionTask.
     */
    static class InitResetTask implements Runnable {

        private static final int OPERATION_INIT = 0;
        private static final int OPERATION_RESET = 1;

        private MyScriptConnection connection;
        private Gson gson;
        private int operation;

        InitResetTask(Gson gson, int operation, MyScriptConnection connection) {
            this.gson = gson;
            this.operation = operation;
            this.connection = connection;
        }

        @Override
        public void run() {
            switch (operation) {
                case OPERATION_INIT: {
                    InitRequest request = new InitRequest();
                    connection.send(gson.toJson(request));
                    break;
                }
                case OPERATION_RESET: {
                    ResetRequest request = new ResetRequest();
                    connection.send(gson.toJson(request));
                    break;
                }
            }
        }
    }

    /**
     * Sends a prepared HMAC check request from the handler thread.
     */
    static class HmacCheckTask implements Runnable {

        private MyScriptConnection connection;
        private Gson gson;
        private HcCheckRequest request;

        HmacCheckTask(Gson gson, MyScriptConnection connection, HcCheckRequest request) {

            this.gson = gson;
            this.connection = connection;
            this.request = request;
        }

        @Override
        public void run() {
            connection.send(gson.toJson(request));
        }
    }

    /**
     * Builds one recognition request from a picture's lines read from the database and sends it.
     */
    static class RecognitionTask implements Runnable {


        private PictureBean picture;
        private Gson gson;
        private MyScriptConnection connection;
        private String language;
        private RecognitionListener listener;

        RecognitionTask(PictureBean picture, String language, Gson gson, MyScriptConnection connection, RecognitionListener listener) {
            this.listener = listener;
            this.language = language;
            this.picture = picture;
            this.connection = connection;
            this.gson = gson;
        }

        @Override
        public void run() {
            try {
                // Both database reads run here on the handler thread, not on the caller's thread.
                List<LineBean> lines = picture.getLines(DigitizerApplication.getInstance().getDbManager());

                List<RecognitionRequest.InputUnits.Components> components = new ArrayList<>();

                for (LineBean lineBean : lines) {

                    List<PointBean> points = lineBean.getPoints(DigitizerApplication.getInstance().getDbManager());
                    // A line with no points adds no stroke.
                    if (points.isEmpty()) continue;

                    // Each line becomes one stroke with x and y in point order; t stays empty, so
                    // no timing is sent.
                    List<Integer> x = new ArrayList<>();
                    List<Integer> y = new ArrayList<>();
                    for (PointBean pointBean : points) {
                        x.add(pointBean.getX());
                        y.add(pointBean.getY());
                    }

                    RecognitionRequest.InputUnits.Components component = new RecognitionRequest.InputUnits.Components();
                    component.x = x;
                    component.y = y;
                    component.t = new ArrayList<>();
                    component.type = "stroke";
                    components.add(component);
                }

                RecognitionRequest.InputUnits input = new RecognitionRequest.InputUnits();
                input.components = components;

                RecognitionRequest.TextParameter.TextProperties textProperties = new RecognitionRequest.TextParameter.TextProperties();

                RecognitionRequest.TextParameter textParameter = new RecognitionRequest.TextParameter();
                textParameter.textProperties = textProperties;
                // A null language keeps the default set in TextParameter.
                if (language != null) {
                    textParameter.language = language;
                }

                RecognitionRequest request = new RecognitionRequest();
                // All strokes go in a single input unit.
                request.inputUnits = Collections.singletonList(input);
                request.textParameter = textParameter;

                connection.send(gson.toJson(request));
            } catch (DbException e) {
                e.printStackTrace();
                listener.onResult(e.getMessage(), 3);
            }
        }
    }
}
