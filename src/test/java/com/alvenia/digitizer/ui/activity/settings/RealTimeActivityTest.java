/*
 * Tests live writing end to end: the main screen reconnects the pad, RealTimeActivity draws and
 * stores the strokes the pad sends, and its saves show up in the database, the files directory and
 * the main screen's picture grid. setUp stops earlier services, empties four tables, grants
 * permissions, stores the pad's address as remembered, advertises the pad and builds MainActivity.
 * It then waits until the pad was asked for its pages and the app is in NORMAL mode. Tests get the
 * live screen through add() and send strokes through the pad; strokes are checked as ink in the
 * paint view's bitmap and as stored lines and points.
 */
package com.alvenia.digitizer.ui.activity.settings;

import static com.alvenia.digitizer.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.entity.local.UploadRecord;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.LogActivity;
import com.alvenia.digitizer.ui.activity.MainActivity;
import com.alvenia.digitizer.ui.adapter.PictureGridAdapter;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.WallpaperUtil;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live writing from the app's main screen with the stand-in pad: the main screen reconnects the
 * remembered pad (DEVICE_MAC), Add opens RealTimeActivity, and the pad's real-time points reach
 * it through BluetoothService. Points are in touch-panel units (1080 x 1510).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealTimeActivityTest {
    /**
     * The same address is stored as DEVICE_MAC and given to the Pad, so the main screen's
     * reconnect reaches this pad.
     */
    private static final String MAC = "C0:4D:00:00:00:01";
    private DigitizerApplication app;
    private DbManager db;
    private Pad pad;
    /**
     * Activities are driven through controllers so the tests choose when each one pauses, resumes
     * or is destroyed.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by add() each time a live writing screen is built;
     * aScreenClosedWithoutSavingEndsItsAutoSave recreates it through this controller.
     */
    private ActivityController<RealTimeActivity> live;

    @Before
    public void setUp() throws Exception {
        Services.stopAll();     // a new process: screens that earlier tests left open don't hear this pad
        app = DigitizerApplication.getInstance();
        db = app.getDbManager();
        for (Class<?> table : new Class<?>[]{PictureBean.class, LineBean.class, PointBean.class, UploadRecord.class}) {
            db.delete(table);    // xUtils keeps one database for all tests of the run
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceUtil.putString(app, "DEVICE_MAC", MAC);    // paired before
        // advertise returns the pad itself, so the remembered pad can be found before the main
        // screen starts looking.
        pad = new Pad("Pad One", MAC).advertise();
        Services.startRequested();
        // setup takes MainActivity through create, start and resume, which starts its reconnect.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // the main screen connects the pad and asks for its stored pages (none)
        until(() -> pad.received().contains("AI+PAGE") && app.getConnectMode() == ConnectMode.NORMAL);
    }

    @After
    public void tearDown() throws Exception {
        // the link ends inside this test (the main screen shows it), so no late state reaches the next
        pad.drop();
        // Waiting for the main screen to show the lost link makes sure the drop was handled before
        // services stop.
        until(() -> main.get().findViewById(R.id.mainactivity_layout_type).getVisibility() == View.VISIBLE);
        Services.stopAll();
        pad.close();
    }

    /** Add on the main screen; returns live writing once the pad has answered its mode. */
    private RealTimeActivity add() throws Exception {
        main.get().findViewById(R.id.mainactivity_layout_addPage).performClick();
        // Robolectric records the started intent without launching it, so the live screen is built
        // below from that same intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RealTimeActivity.class.getName(), intent.getComponent().getClassName());
        // Paused as a covered screen would be, so main does not act as the foreground screen while
        // live writing runs.
        main.pause();
        live = Robolectric.buildActivity(RealTimeActivity.class, intent).setup();
        RealTimeActivity activity = live.get();
        // until polls until the paint view turns visible, so callers get a screen that is ready
        // for strokes.
        until(() -> activity.findViewById(R.id.realtimeactivity_layout_WkPaintView).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** A stroke across the pad at y from x0 to x1, pressure 600 (the pad adds the pen-up). */
    private static List<int[]> stroke(int y, int x0, int x1) {
        List<int[]> points = new ArrayList<>();
        // Steps of 40 up to and including x1: stroke(500, 100, 900) gives 21 points, x = 100, 140,
        // ..., 900.
        for (int x = x0; x <= x1; x += 40) {
            points.add(new int[]{x, y, 600});
        }
        return points;
    }

    /** Ink at the touch-panel point x, y of a picture of the pad. */
    private static boolean inkAt(Bitmap bitmap, int x, int y) {
        // Panel units are scaled to bitmap pixels, multiplying before dividing so integer division
        // does not lose the position; 540 on a 1080-pixel-wide bitmap stays at 540. An alpha above
        // 100 counts as ink.
        return Color.alpha(bitmap.getPixel(x * bitmap.getWidth() / 1080, y * bitmap.getHeight() / 1510)) > 100;
    }

    @Test
    public void addOpensLiveWritingThatDrawsAndSavesPadStrokesAndBackShowsThePictureOnTheMainScreen() throws Exception {
        RealTimeActivity activity = add();
        assertEquals(ConnectMode.OLMODE, app.getConnectMode());
        WkPaintView paintView = activity.findViewById(R.id.realtimeactivity_layout_WkPaintView);

        List<int[]> stroke = stroke(500, 100, 900);
        // Inserted at index 10, in the middle of the stroke, so a bad point arrives between good
        // ones.
        stroke.add(10, new int[]{0xFFF, 500, 600});     // x beyond the pad's 1080: dropped
        pad.sendStroke(stroke);
        until(() -> activity.lines.size() == 1);        // saved as the pen lifted
        // The first stored line's points are read back through the database rather than from the
        // view.
        assertEquals(22, db.selector(LineBean.class).findFirst().getPoints(db).size());
        // A picture of the whole window is written under target for manual inspection.
        Screens.savePng(activity.getWindow().getDecorView(), "target/live-writing.png");
        Bitmap shown = paintView.saveBitmap();
        assertTrue(inkAt(shown, 540, 500));
        // Ink lies along y = 500 at the stroke's middle, and none is 250 units below it.
        assertFalse(inkAt(shown, 540, 750));

        activity.findViewById(R.id.realtimeactivity_layout_back).performClick();
        until(() -> db.selector(UploadRecord.class).count() == 1);    // the save's callback, last
        assertTrue(activity.isFinishing());
        PictureBean picture = db.selector(PictureBean.class).findFirst();
        // The upload record points at the saved picture.
        assertEquals(picture.getId(), db.selector(UploadRecord.class).findFirst().getPictureId());
        assertEquals(1, picture.getLines(db).size());
        // The saved PNG is read back from the files directory under the picture's stored name.
        Bitmap png = BitmapFileUtil.readBitmap(new File(app.getFilesDir(), picture.getPictureName()).getPath());
        assertTrue(inkAt(png, 540, 500));
        // A mode 0 must come after the first mode 1, so the pad was switched back once live
        // writing ended.
        until(() -> pad.received().lastIndexOf("AI+MODE=0") > pad.received().indexOf("AI+MODE=1"));

        main.resume();
        // The grid adapter is a private field, read by reflection after resume reloaded the main
        // screen.
        PictureGridAdapter grid = ReflectionHelpers.getField(main.get(), "pictureAdapter");
        assertEquals(1, grid.getCount());
        assertEquals(picture.getId(), ((PictureBean) grid.getItem(0)).getId());
    }

    /** Settings, Log (shown with WRITE set): the two handwriting widths typed and Set, then back. */
    private void setHandwriting(String min, String max) {
        // Set before opening settings, so its Log row is shown.
        PreferenceUtil.putBoolean(app, "WRITE", true);
        main.get().findViewById(R.id.mainactivity_layout_settings).performClick();
        main.pause();
        // Each screen is built from the intent the screen before it started, as the app would do.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.settingsactivity_layout_log_ly).performClick();
        ActivityController<LogActivity> log = Robolectric.buildActivity(LogActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        ((EditText) log.get().findViewById(R.id.logactivity_layout_handwrting_edit_min)).setText(min);
        ((EditText) log.get().findViewById(R.id.logactivity_layout_handwrting_edit_max)).setText(max);
        log.get().findViewById(R.id.logactivity_layout_handwrting).performClick();
        // Log and settings are destroyed in reverse order of opening, then main resumes and picks
        // up the new widths.
        log.pause().stop().destroy();
        settings.pause().stop().destroy();
        main.resume();
    }

    /** Ink pixels left by one pressured stroke on a new live writing screen; back to the main screen. */
    private int inkOfAStroke(float min, float max) throws Exception {
        RealTimeActivity activity = add();
        WkPaintView paintView = activity.findViewById(R.id.realtimeactivity_layout_WkPaintView);
        // A delta of 0 demands the widths exactly as typed on the Log screen.
        assertEquals(min, paintView.getPenMinSize(), 0f);
        assertEquals(max, paintView.getPenMaxSize(), 0f);
        List<int[]> stroke = stroke(500, 100, 900);
        for (int i = 0; i < stroke.size(); i++) {
            // Pressure climbs from 100 at the first point to 900 at the 21st, so the pen's width
            // range is used.
            stroke.get(i)[2] = 100 + 40 * i;    // pressure rising along the stroke
        }
        pad.sendStroke(stroke);
        until(() -> activity.lines.size() == 1);
        Bitmap shown = paintView.saveBitmap();
        int ink = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                // Every pixel with alpha above 100 is counted, giving a size of the drawn stroke
                // that does not depend on its position.
                ink += Color.alpha(shown.getPixel(x, y)) > 100 ? 1 : 0;
            }
        }
        // Leaving by the system back key rather than the Back button.
        activity.onBackPressed();
        until(activity::isFinishing);
        main.resume();
        return ink;
    }

    @Test
    public void theLogScreensHandwritingWidthsAreThePensWidthsInLiveWriting() throws Exception {
        setHandwriting("1", "6");
        int thin = inkOfAStroke(1f, 6f);
        setHandwriting("4", "6");
        // With the same maximum, a minimum of 4 must leave more ink than a minimum of 1.
        assertTrue(inkOfAStroke(4f, 6f) > thin);
    }

    @Test
    public void flipKeySavesThePageAndStartsTheNextOnAClearBoard() throws Exception {
        RealTimeActivity activity = add();
        TextView pageNumber = activity.findViewById(R.id.realtimeactivity_layout_smalltitle);
        assertTrue(pageNumber.getText().toString().endsWith("01"));
        pad.sendStroke(stroke(300, 100, 500));
        until(() -> activity.lines.size() == 1);

        pad.flip();
        // The flip saves the first page and the pad is told the flip succeeded.
        until(() -> db.selector(PictureBean.class).count() == 1 && pad.received().contains("FLIP=OK"));
        assertTrue(pageNumber.getText().toString().endsWith("02"));
        WkPaintView paintView = activity.findViewById(R.id.realtimeactivity_layout_WkPaintView);
        // The first stroke ran through (300, 300); no ink there shows the board was cleared.
        assertFalse(inkAt(paintView.saveBitmap(), 300, 300));

        pad.sendStroke(stroke(1000, 100, 500));
        until(() -> activity.lines.size() == 1);
        activity.onBackPressed();
        until(activity::isFinishing);
        // Ordered by id, so the first page comes before the second.
        List<PictureBean> pictures = db.selector(PictureBean.class).orderBy("id").findAll();
        assertEquals(1, pictures.get(0).getLines(db).size());
        assertEquals(1, pictures.get(1).getLines(db).size());
        // The second page's first point is at y = 1000, the second stroke's height.
        assertEquals(1000, pictures.get(1).getLines(db).get(0).getPoints(db).get(0).getY());
    }

    @Test
    public void wallpaperPanelSetsTheBoardsBackgroundAndThePictureKeepsIt() throws Exception {
        RealTimeActivity activity = add();
        // The first visit's guide is dismissed so the bottom bar can be tapped.
        activity.findViewById(R.id.real_handwriting_guide_icon).performClick();    // the first visit's guide
        activity.findViewById(R.id.realtimectivity_layout_bottomBar_wallpaper).performClick();
        // Lets the panel's posted work run on the main looper before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.realtimeactivity_layout_wallpaper_list_lt).getVisibility());
        RecyclerView list = activity.findViewById(R.id.realtimeactivity_layout_wallpaper_list);
        assertEquals(7, list.getAdapter().getItemCount());
        // The fourth wallpaper in the list is picked.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        WkPaintView paintView = activity.findViewById(R.id.realtimeactivity_layout_WkPaintView);
        // The board's background was created from the wallpaper resource at the same index.
        assertEquals(WallpaperUtil.WallpaperResources.wallpaperIds[3],
                shadowOf(paintView.getBackground()).getCreatedFromResId());
        Screens.savePng(activity.getWindow().getDecorView(), "target/live-wallpaper.png");

        pad.sendStroke(stroke(300, 100, 500));
        until(() -> activity.lines.size() == 1);
        activity.onBackPressed();
        until(activity::isFinishing);     // after the save's callback
        // The saved picture stores the wallpaper by its list index, 3.
        assertEquals(3, db.selector(PictureBean.class).findFirst().getWallpaperId());
    }

    @Test
    public void aScreenClosedWithoutSavingEndsItsAutoSave() throws Exception {
        RealTimeActivity activity = add();
        // The screen's private auto-save Timer is read by reflection before recreating.
        Timer autoSave = ReflectionHelpers.getField(activity, "timer");
        live.recreate();    // the phone turned
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this proves
        // the old instance cancelled it when destroyed.
        assertThrows(IllegalStateException.class, () -> autoSave.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
