/*
 * Drives the main screen against a Pad that advertises the MAC saved in the preferences, and
 * checks that the pad's stored pages end up as pictures, lines, points and PNGs in the app's
 * database and gallery. setUp clears the three tables, grants permissions, turns Bluetooth on,
 * writes the preferences and starts the services, and only then advertises the pad. Each test
 * loads pages or faults into the pad before connect() builds the screen. Waiting goes through
 * await, which also records each distinct status-line text into shown so a test can compare the
 * whole sequence. awaitSync counts commands the pad received, then waits for NORMAL connect mode
 * and a hidden status line; tearDown destroys the screen before stopping the services and closing
 * the pad.
 */
package com.alvenia.digitizer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.settings.UpdateFirmwareActivity;
import com.alvenia.digitizer.ui.adapter.PictureGridAdapter;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.DisplayUtil;

import common.lib.android.util.tools.PreferenceUtil;

import host.Pad;
import host.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.DbManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Offline pages synced from the pad as the main screen does it: the saved pad's MAC in the prefs,
 * the services run as on a phone, the main screen connects by itself and syncs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivitySyncTest {
    /**
     * The same MAC is stored as DEVICE_MAC and given to the Pad, so the screen's automatic connect
     * reaches this pad.
     */
    private static final String MAC = "C0:4D:00:00:00:01";
    private DigitizerApplication app;
    private DbManager db;
    private Pad pad;
    private ActivityController<MainActivity> controller;
    /**
     * Set in connect(); await reads it on every poll, so no wait may run before connect().
     */
    private TextView status;
    /** The status line's texts as they changed. */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Services.stopAll();    // a new process: no screen of an earlier test answers the pad
        app = DigitizerApplication.getInstance();
        db = app.getDbManager();
        // All three tables are emptied so picture counts and per-picture line and point counts
        // start from zero in every test.
        for (Class<?> table : new Class<?>[]{PictureBean.class, LineBean.class, PointBean.class}) {
            db.delete(table);    // xUtils keeps one database for all tests of the run
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceUtil.putString(app, "DEVICE_MAC", MAC);
        // Each synced picture is expected to carry this wallpaper id, as the first test checks.
        PreferenceUtil.putInt(app, "WALLPAPER_ID", 2);
        Services.startRequested();
        pad = new Pad("Pad One", MAC).advertise();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroys the screen first, while the services and the pad are still up.
            controller.pause().stop().destroy();
        }
        Services.stopAll();
        pad.close();
    }

    /** Opens the main screen, which connects to the saved pad; waits until the pad has answered AI+PAGE. */
    private void connect() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        status = controller.get().findViewById(R.id.mainactivity_layout_type);
        // The pad having received AI+PAGE shows that the screen connected and asked for the page
        // count.
        await(() -> pad.received().contains("AI+PAGE"));
    }

    /** Lets time pass on the main thread as it passes for the pad, noting the status line. */
    private void await(Callable<Boolean> condition) {
        Screens.until(() -> {
            String text = status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
            // Only a change is recorded, so repeated polls of the same text add one entry; polls
            // seeing "Syncing (1/2)", "Syncing (1/2)", "Syncing (2/2)" and then a hidden line give
            // ["Syncing (1/2)", "Syncing (2/2)", ""].
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                shown.add(text);
            }
            return condition.call();
        });
    }

    /** Waits for the pad to get this command n times, then for the sync to end. */
    private void awaitSync(String command, int times) throws Exception {
        await(() -> count(command) == times);
        // The count alone does not end the sync: the screen must also be back in NORMAL mode with
        // the status line gone.
        await(() -> app.getConnectMode() == ConnectMode.NORMAL && status.getVisibility() == View.GONE);
        // A further 300 ms lets work that follows the end of the sync land before the test
        // asserts.
        pass(300);
    }

    private void pass(long millis) throws Exception {
        // Wall-clock time, polled through await so the status line keeps being recorded meanwhile.
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    private int count(String command) {
        return Collections.frequency(pad.received(), command);
    }

    private static List<List<int[]>> line(int x0, int y0, int x1, int y1) {
        List<int[]> points = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            // Eleven points at even steps with pressure 600, using integer division; for line(100,
            // 300, 980, 300), point 5 is x = 100 + 880 * 5 / 10 = 540, y = 300.
            points.add(new int[]{x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 600});
        }
        return Collections.singletonList(points);
    }

    private List<PictureBean> pictures() throws Exception {
        List<PictureBean> all = db.selector(PictureBean.class).where("isDelete", "=", false).orderBy("id").findAll();
        // A null result from findAll becomes an empty list, so size checks work before anything is
        // saved.
        return all == null ? new ArrayList<>() : all;
    }

    private static boolean inkAt(Bitmap png, int x, int y) {
        // Scales touch-panel coordinates (1080 x 1510) to the PNG's pad size; with a
        // 216-pixel-wide pad, x 540 lands on pixel 108. Any pixel that is not fully transparent
        // counts as ink.
        return Color.alpha(png.getPixel(x * DisplayUtil.getPadWidth() / 1080,
                y * DisplayUtil.getPadHeight() / 1510)) > 0;
    }

    @Test
    public void connectingSyncsTheStoredPagesIntoTheGallery() throws Exception {
        // Page 1 is a horizontal line at y 300, and page 2 is a vertical one at x 540 from y 200
        // to 1300.
        pad.addPage(line(100, 300, 980, 300));
        pad.addPage(line(540, 200, 540, 1300));
        long before = System.currentTimeMillis();
        connect();
        // One AI+CHECK=0 per accepted page, so two for two pages.
        awaitSync("AI+CHECK=0", 2);
        await(() -> pictures().size() == 2);

        // Earlier status texts are skipped: from the first "Syncing (1/2)" on, the counter must
        // step to 2/2 and then the line must hide.
        assertEquals(Arrays.asList("Syncing (1/2)", "Syncing (2/2)", ""), shown.subList(shown.indexOf("Syncing (1/2)"), shown.size()));
        // For each page, a point on its line and then one off it: (540, 300) lies on page 1's line
        // at y 300 and (540, 1000) does not; (540, 1000) lies on page 2's line at x 540 and (300,
        // 1000) does not.
        int[][] ink = {{540, 300, 540, 1000}, {540, 1000, 300, 1000}};
        for (int i = 0; i < 2; i++) {
            PictureBean picture = pictures().get(i);
            assertEquals(2, picture.getWallpaperId());
            List<LineBean> lines = picture.getLines(db);
            assertEquals(1, lines.size());
            assertEquals(12, lines.get(0).getPoints(db).size());
            Bitmap png = BitmapFileUtil.readBitmap(new File(app.getFilesDir(), picture.getPictureName()).getPath());
            assertTrue(inkAt(png, ink[i][0], ink[i][1]));
            assertFalse(inkAt(png, ink[i][2], ink[i][3]));
        }
        assertEquals(2, ((PictureGridAdapter) ReflectionHelpers.getField(controller.get(), "pictureAdapter")).getCount());
        // UPDATE_TIME must have been written during this test, not left over from an earlier one.
        assertTrue(PreferenceUtil.getLong(app, "UPDATE_TIME", 0) >= before);

        Screens.savePng(controller.get().getWindow().getDecorView(), "target/main-screen-synced.png");
    }

    @Test
    public void aPadAnsweringPowerErrStillEndsTheSyncAndIsOfferedItsUpdate() throws Exception {
        // The pad answers power -1 and version 1200; the sync must still end, and the screen must
        // then open UpdateFirmwareActivity.
        pad.setPower(-1);
        pad.setVersion(1200);
        pad.addPage(line(100, 300, 980, 300));
        connect();
        awaitSync("AI+CHECK=0", 1);
        assertEquals(UpdateFirmwareActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageNotifyWhileConnectedSyncsTheNewPage() throws Exception {
        connect();
        // The first sync finds no pages; only after it ends is a page added and announced.
        awaitSync("AI+PAGE", 1);
        pad.addPage(line(100, 300, 980, 300));
        pad.pageNotify();
        awaitSync("AI+CHECK=0", 1);
        await(() -> pictures().size() == 1);
        // The notify leads to one fetch of the new page, not a repeated one.
        assertEquals(1, count("AI+GETPAGE"));
    }

    @Test
    public void aPageFailingTheLengthThenTheCrcCheckIsAskedAgainAndSaved() throws Exception {
        // The first reply is too short, the second fails the CRC and the third is good: GETPAGE is
        // sent three times, with AI+CHECK=1 once after each failed reply.
        pad.shortenNextPage();
        pad.corruptNextPage();
        pad.addPage(line(100, 300, 980, 300));
        connect();
        awaitSync("AI+CHECK=0", 1);
        await(() -> pictures().size() == 1);
        assertEquals(3, count("AI+GETPAGE"));
        assertEquals(2, count("AI+CHECK=1"));
        // Retries do not move the counter: the line stays at 1/1 until it hides.
        assertEquals(Arrays.asList("Syncing (1/1)", ""), shown.subList(shown.indexOf("Syncing (1/1)"), shown.size()));
    }

    @Test
    public void afterTwoRetriesThePageIsGivenUpAndTheNextSyncRetriesAgain() throws Exception {
        // Four short replies: the first sync tries once and retries twice, giving 3 GETPAGE and 3
        // AI+CHECK=1, then gives up with no picture.
        for (int i = 0; i < 4; i++) {
            pad.shortenNextPage();
        }
        pad.addPage(line(100, 300, 980, 300));
        connect();
        awaitSync("AI+CHECK=1", 3);
        assertEquals(3, count("AI+GETPAGE"));
        assertEquals(0, pictures().size());

        pass(2000);    // page notifies are taken 2 s after the last AI+CHECK
        pad.pageNotify();
        await(() -> pictures().size() == 1);
        // The notify's sync gets the fourth short reply (AI+CHECK=1 is now 4) and then the good
        // page, so GETPAGE goes from 3 to 5.
        assertEquals(5, count("AI+GETPAGE"));
        assertEquals(4, count("AI+CHECK=1"));
    }
}
