/*
 * Drives MyScriptActivity under Robolectric against a local RecognitionServer that setUp points
 * the app at. Each test starts the app's services, saves a picture with its lines and points
 * through the app's DbManager, then builds the screen with that picture as the PICTURE extra. The
 * screen shows loadingDialog while a request is open and puts the reply in the convert view. The
 * tests cover recognising, switching language, exporting, an error reply and an address with no
 * listener; tearDown stops the services first, then the server.
 */
package com.alvenia.digitizer.myscript;

import static com.alvenia.digitizer.ui.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;

import common.lib.android.util.tools.PreferenceUtil;

import host.RecognitionServer;
import host.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.DbManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The recognition screen as the picture pager's recognise button opens it (extra PICTURE), with
 * the services the app starts and the local recognition server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyScriptActivityTest {
    /**
     * The application instance behind the screen, database and preferences, so the tests read and
     * write its state directly.
     */
    private final DigitizerApplication app = DigitizerApplication.getInstance();
    private RecognitionServer server;
    private ActivityController<MyScriptActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, and pointAppAt makes the app use it for recognition.
        server = new RecognitionServer();
        server.pointAppAt(app);
    }

    @After
    public void tearDown() throws Exception {
        Services.stopAll();
        server.shutdown();
    }

    /** The app's services, then a saved picture of strokes of two points each on the screen. */
    private MyScriptActivity open(int strokes) throws Exception {
        // The services are started before the screen is built, because the screen binds to them
        // during setup.
        Services.startRequested();
        DbManager db = app.getDbManager();
        PictureBean picture = new PictureBean();
        picture.setPictureName("p1.png");
        // saveBindingId fills in the generated id, which the lines then reference; points use
        // plain save because nothing refers to them.
        db.saveBindingId(picture);
        for (int i = 1; i <= strokes; i++) {
            LineBean line = new LineBean();
            line.setPictureId(picture.getId());
            db.saveBindingId(line);
            // Each stroke gets two points, at x 100 and 500 on row 200 * i, so open(2) saves rows
            // 200 and 400 with 4 points in all, the counts the expected text reports.
            for (int x : new int[]{100, 500}) {
                PointBean point = new PointBean(x, 200 * i, 500);
                point.setLineId(line.getId());
                db.save(point);
            }
        }
        // setup() runs create, start and resume, so the loading dialog is already up when the test
        // checks it.
        controller = Robolectric.buildActivity(MyScriptActivity.class,
                new Intent(app, MyScriptActivity.class).putExtra("PICTURE", picture)).setup();
        return controller.get();
    }

    /**
     * Reads the recognised text the screen shows in its convert view.
     */
    private static String text(MyScriptActivity screen) {
        return ((TextView) screen.findViewById(R.id.myscriptactivity_convert_view)).getText().toString();
    }

    @Test
    public void itShowsTheServersTextAsksAgainInTheChosenLanguageAndExportsTheText() throws Exception {
        MyScriptActivity screen = open(2);
        TextView language = screen.findViewById(R.id.myscriptactivity_select_lang_display);
        // With no convert_language saved, the label shows the first language and the first reply
        // carries zh_CN.
        assertEquals("中文（中国）", language.getText().toString());
        assertSame(screen.loadingDialog, ShadowDialog.getLatestDialog());    // shown on binding
        idleUntil(() -> !screen.loadingDialog.isShowing());
        assertEquals("2 strokes, 4 points (zh_CN)", text(screen));

        screen.findViewById(R.id.myscriptactivity_select_lang).performClick();
        RecyclerView languages = screen.findViewById(R.id.myscriptactivity_radio_lang);
        assertEquals(View.VISIBLE, languages.getVisibility());
        // Idling the main looper lets the RecyclerView lay out its rows, so getChildAt(1) has a
        // row to click.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 and then confirm save index 1 under convert_language, relabel the screen, hide the
        // list and send a new request, so the spinner shows again.
        languages.getChildAt(1).performClick();
        screen.findViewById(R.id.myscriptactivity_layout_confirm).performClick();
        assertEquals(1, PreferenceUtil.getInt(app, "convert_language", 0));
        assertEquals("English(US)", language.getText().toString());
        assertEquals(View.GONE, languages.getVisibility());
        assertTrue(screen.loadingDialog.isShowing());
        idleUntil(() -> !screen.loadingDialog.isShowing());
        assertEquals("2 strokes, 4 points (en_US)", text(screen));

        screen.findViewById(R.id.myscriptactivity_layout_bottomBar_export_txt).performClick();
        // Export finishes asynchronously, so the test waits for the EXPORT intent rather than
        // checking at once.
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent done = shadowOf(screen).getNextStartedActivity();
        assertEquals("EXPORT", done.getAction());
        // The file takes the picture's name with a new extension, so p1.png becomes p1.txt in the
        // app's external files directory, and it holds the last text shown.
        assertEquals("2 strokes, 4 points (en_US)", new String(Files.readAllBytes(
                new File(app.getExternalFilesDir(null), "p1.txt").toPath()), "UTF-8"));
        // Handing the EXPORT intent back to the screen is what produces the success toast.
        controller.newIntent(done);
        assertEquals(app.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.myscriptactivity_layout_bottomBar_export_doc).performClick();
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("EXPORT", shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals("2 strokes, 4 points (en_US)", new String(Files.readAllBytes(
                new File(app.getExternalFilesDir(null), "p1.doc").toPath()), "UTF-8"));
    }

    @Test
    public void anErrorReplyClosesTheSpinnerAndShowsNoText() throws Exception {
        // The server answers the first start with this error message.
        server.failNextStart("Recognition failed: no ink");
        MyScriptActivity screen = open(1);
        // Waits until the server has taken the request and the dialog has closed; the error leaves
        // the text empty and shows no toast.
        idleUntil(() -> server.starts.size() == 1 && !screen.loadingDialog.isShowing());
        assertEquals("", text(screen));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anUnreachableServerClosesTheSpinnerWithoutTheTryLaterToast() throws Exception {
        // Port 0 takes a free port, and closing the socket at once leaves that port with no
        // listener, so the screen's connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            PreferenceUtil.putString(app, "RECOGNITION_URL", "ws://127.0.0.1:" + free.getLocalPort());
        }
        MyScriptActivity screen = open(1);
        assertSame(screen.loadingDialog, ShadowDialog.getLatestDialog());
        idleUntil(() -> !screen.loadingDialog.isShowing());    // "Connection refused"
        assertEquals("", text(screen));
        assertNull(ShadowToast.getLatestToast());
        // No connection reached the test server, so the refusal came from the unused port.
        assertEquals(0, server.connections.get());
    }
}
