/*
 * Exercises MyScriptService as MyScriptActivity binds it: bind() installs a callback that turns
 * each report into "what:data" on a queue, and next() waits up to 20 seconds for one. picture()
 * saves strokes through the app database, and each test calls startRecognition and checks the
 * reports against what RecognitionServer recorded. The recorded data are the message types
 * received, the start requests and the connection count. The reports begin with 2 on start, then 1
 * with recognised text or 3 with an error message. The tests cover socket reuse, a mismatched
 * HMAC, refused connections, the session time limit and cleanup when the service is stopped.
 */
package com.alvenia.digitizer.myscript;

import static com.alvenia.digitizer.ui.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.myscript.bean.RecognitionRequest;

import common.lib.android.util.tools.PreferenceUtil;

import host.RecognitionServer;
import host.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.DbManager;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MyScriptService bound as MyScriptActivity binds it, recognising saved pictures through the
 * local recognition server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyScriptServiceTest {
    private DigitizerApplication app;
    private DbManager db;
    private RecognitionServer server;
    /**
     * Reports arrive asynchronously, so they go through a blocking queue that next() polls with a
     * timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        app = DigitizerApplication.getInstance();
        db = app.getDbManager();
        server = new RecognitionServer();
        server.pointAppAt(app);
    }

    @After
    public void tearDown() throws Exception {
        Services.stopAll();
        server.shutdown();
    }

    /** Binds the service as MyScriptActivity does; what it reports lands in events as "what:data". */
    private MyScriptService.LocalBinder bind() {
        // A one-element array lets the anonymous connection hand the binder back, since a captured
        // local must be effectively final.
        final MyScriptService.LocalBinder[] bound = new MyScriptService.LocalBinder[1];
        app.bindService(new Intent(app, MyScriptService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = (MyScriptService.LocalBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected on the main looper, so idling it fills bound[0]
        // before setCallback; without this bound[0] would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        // The callback receives data before what, but events store what first, as in "1:2 strokes,
        // 5 points (en_US)".
        bound[0].setCallback((data, what) -> events.add(what + ":" + data));
        return bound[0];
    }

    private String next() throws InterruptedException {
        // Null after 20 seconds fails the test with "no report" instead of hanging.
        String event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no report", event);
        return event;
    }

    /** A saved picture; each stroke is x, y pairs, an empty one a line without points. */
    private PictureBean picture(int[]... strokes) throws Exception {
        PictureBean picture = new PictureBean();
        picture.setPictureName("p.png");
        db.saveBindingId(picture);
        for (int[] stroke : strokes) {
            LineBean line = new LineBean();
            line.setPictureId(picture.getId());
            db.saveBindingId(line);
            // Values are read in pairs, so {100, 200, 110, 210} gives points (100, 200) and (110,
            // 210); each array must have even length.
            for (int i = 0; i < stroke.length; i += 2) {
                PointBean point = new PointBean(stroke[i], stroke[i + 1], 500);
                point.setLineId(line.getId());
                db.save(point);
            }
        }
        return picture;
    }

    @Test
    public void startReportsStartedThenTheTextForThePictureStrokes() throws Exception {
        // The empty middle stroke is a line with no points; the server sees 2 components and 5
        // points, so a line without points is left out of the request.
        PictureBean picture = picture(new int[]{100, 200, 110, 210, 120, 230}, new int[0], new int[]{500, 40, 480, 60});
        bind().startRecognition(picture, "en_US");

        assertEquals("2:", next());
        assertEquals("1:2 strokes, 5 points (en_US)", next());
        // The first start's input unit holds one component per non-empty stroke, with x and y
        // lists in point order.
        RecognitionRequest.InputUnits unit = server.starts.get(0).inputUnits.get(0);
        assertEquals(2, unit.components.size());
        assertEquals(Arrays.asList(100, 110, 120), unit.components.get(0).x);
        assertEquals(Arrays.asList(200, 210, 230), unit.components.get(0).y);
        assertEquals(Arrays.asList(500, 480), unit.components.get(1).x);
        assertEquals(Arrays.asList(40, 60), unit.components.get(1).y);
    }

    @Test
    public void secondPictureResetsTheOpenSocket() throws Exception {
        MyScriptService.LocalBinder binder = bind();
        binder.startRecognition(picture(new int[]{1, 2, 3, 4}), "en_US");
        assertEquals("2:", next());
        assertEquals("1:1 strokes, 2 points (en_US)", next());

        // Three one-point strokes in another language, giving 3 strokes and 3 points.
        binder.startRecognition(picture(new int[]{1, 2}, new int[]{5, 6}, new int[]{7, 8}), "fr_FR");
        assertEquals("2:", next());
        assertEquals("1:3 strokes, 3 points (fr_FR)", next());
        // One connection and this message order show the second picture went over the same socket.
        // After the applicationKey and hmac messages, a reset comes before the second start.
        assertEquals(1, server.connections.get());
        assertEquals(Arrays.asList("applicationKey", "hmac", "start", "reset", "start"), server.received);
    }

    @Test
    public void hmacKeyedWithOtherKeysIsRefused() throws Exception {
        server.shutdown();
        // A server keyed with other keys rejects the app's HMAC. The service then reports BAD_HMAC
        // as an error, and no start reaches the server.
        server = new RecognitionServer("other application key" + "other hmac key");
        server.pointAppAt(app);
        bind().startRecognition(picture(new int[]{1, 2}), "en_US");

        assertEquals("2:", next());
        assertEquals("3:" + RecognitionServer.BAD_HMAC, next());
        assertTrue(server.starts.isEmpty());
    }

    @Test
    public void errorReplyIsReportedWithItsMessage() throws Exception {
        server.failNextStart("Recognition failed: no ink");
        bind().startRecognition(picture(new int[]{1, 2}), "en_US");

        assertEquals("2:", next());
        assertEquals("3:Recognition failed: no ink", next());
    }

    @Test
    public void unreachableServerReportsTheTransportError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PreferenceUtil.putString(app, "RECOGNITION_URL", "ws://127.0.0.1:" + port);
        bind().startRecognition(picture(new int[]{1, 2}), "en_US");

        assertEquals("2:", next());
        // The transport's error text is passed through as the report's data.
        assertEquals("3:Connection refused", next());
        assertEquals(0, server.connections.get());
    }

    @Test
    public void sessionTimeLimitIsNotShownAndTheCloseReconnectsWithTheLastPicture() throws Exception {
        // The first start is answered with the session time limit error.
        server.failNextStart(RecognitionServer.SESSION_TIME_LIMIT);
        bind().startRecognition(picture(new int[]{1, 2, 3, 4}, new int[]{5, 6}), "ja_JP");

        assertEquals("2:", next());
        // The time limit produces no error report; the service reconnects and resends the same
        // picture, whose text is the only report after started.
        assertEquals("1:2 strokes, 3 points (ja_JP)", next());
        // Half a second of silence checks that nothing else follows.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(2, server.connections.get());
        List<RecognitionRequest> starts = server.starts;
        assertEquals(2, starts.size());
        // The second stroke's x list matches in both starts, showing the reconnect resent the last
        // picture.
        assertEquals(starts.get(0).inputUnits.get(0).components.get(1).x, starts.get(1).inputUnits.get(0).components.get(1).x);
    }

    /**
     * Counts live threads named myscript; the destroy test compares this count before and after.
     */
    private static long myscriptThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("myscript")).count();
    }

    @Test
    public void destroyedServiceEndsItsThreadAndClosesTheSocket() throws Exception {
        // Counted before binding, so threads left by earlier tests don't count against this one.
        long before = myscriptThreads();
        bind().startRecognition(picture(new int[]{1, 2}), "en_US");
        assertEquals("2:", next());
        assertEquals("1:1 strokes, 1 points (en_US)", next());

        Services.stopAll();
        // Waits until the thread count is back to where it began and the server holds no open
        // connection.
        idleUntil(() -> myscriptThreads() <= before && server.getConnections().isEmpty());
    }
}
