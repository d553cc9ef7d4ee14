/*
 * Drives the picture pager that the gallery opens with an INDEX extra. picture() makes each page
 * through the bound CanvasService from a list of points, so it has rows for its picture, lines and
 * points plus a PNG. It then rewrites pictureTime so the newest-first order follows the times the
 * test gives. open() starts the pager and waits until its subtitle starts with "Note"; because
 * page loads move between the main thread and background threads, every later check polls through
 * idleUntil. Tests cover paging, the single-page delete, splitting with the seek-bar preview and
 * the render file of a long picture's first fifty lines, export, the recognition screen's network
 * check and live editing over a Pad connection.
 */
package com.alvenia.digitizer.ui.activity;

import static com.alvenia.digitizer.ui.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.canvas.AsyncCallbacks;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.entity.local.UploadRecord;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.event.SavePageEvent;
import com.alvenia.digitizer.myscript.MyScriptActivity;
import com.alvenia.digitizer.service.CanvasService;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.settings.RealTimeActivity;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.ImageEncoder;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;
import com.github.chrisbanes.photoview.PhotoView;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;

import common.lib.android.util.tools.DateUtil;
import common.lib.android.util.tools.PreferenceUtil;

import host.Pad;
import host.Services;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.DbManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The picture pager as the gallery opens it, with CanvasService bound as on a phone. Pad view
 * 216 x 302 for the 1080 x 1510 touch panel; strokes are drawn across at heights given in
 * touch-panel units (y / 5 in pixels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureInfoActivityTest {
    private DigitizerApplication app;
    private DbManager db;
    /**
     * Bound in setUp; picture() queues its SavePageEvent tasks here.
     */
    private CanvasService canvas;

    @Before
    public void setUp() throws Exception {
        app = DigitizerApplication.getInstance();
        db = app.getDbManager();
        // UploadRecord is cleared as well as the picture, line and point tables.
        for (Class<?> table : new Class<?>[]{PictureBean.class, LineBean.class, PointBean.class, UploadRecord.class}) {
            db.delete(table);    // xUtils keeps one database for all tests of the run
        }
        // A 216 x 302 pad for the 1080 x 1510 panel scales both axes by 1/5, so strokes at y 300,
        // 750 and 1200 land on pixel rows 60, 150 and 240, and x 540 lands on column 108.
        PreferenceUtil.putInt(app, "SIGNATUREPAD_WIDTH", 216);
        PreferenceUtil.putInt(app, "SIGNATUREPAD_HEIGHT", 302);
        canvas = Services.bind(CanvasService.class);
    }

    @After
    public void tearDown() {
        Services.stopAll();
    }

    /** A synced page of strokes across the pad at the heights ys, written at time. */
    private PictureBean picture(long time, int... ys) throws Exception {
        List<PointBean> points = new ArrayList<>();
        for (int y : ys) {
            // Each stroke is nine points from x 100 to 900 at pressure 600, plus a pressure-0
            // point that ends it: ten points per y.
            for (int x = 100; x <= 900; x += 100) {
                points.add(new PointBean(x, y, 600));
            }
            points.add(new PointBean(900, y, 0));
        }
        return picture(time, points);
    }

    private PictureBean picture(long time, List<PointBean> points) throws Exception {
        final PictureBean[] saved = new PictureBean[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The points are encoded as page bytes and decoded again, the same path a synced page
        // takes.
        canvas.addTask(new SavePageEvent(ImageEncoder.decode(ImageEncoder.toPageData(points)), new AsyncCallbacks.ResultCallback<PictureBean>() {
            public void onStart() {
            }

            public void onSuccess(PictureBean picture) {
                saved[0] = picture;
                done.countDown();
            }

            public void onFailure(Exception e) {
                done.countDown();
            }
        }));
        // Blocks the test thread for up to 20 s; onFailure also releases the latch, so the wait
        // does not hang on an error.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        saved[0].setPictureTime(time);
        // Only the pictureTime column is rewritten, giving the order the test wants whatever the
        // save order was.
        db.update(saved[0], "pictureTime");
        return saved[0];
    }

    private ActivityController<PictureInfoActivity> open(int index) throws Exception {
        ActivityController<PictureInfoActivity> controller = Robolectric.buildActivity(PictureInfoActivity.class,
                new Intent(app, PictureInfoActivity.class).putExtra("INDEX", index)).setup();
        // A subtitle starting with "Note" means a page has been loaded into the pager.
        idleUntil(() -> text(controller.get(), R.id.pictureinfoactivity_layout_smalltitle).startsWith("Note"));
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(PictureInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Page loads hop between the main thread and Rx's io threads: waits for the subtitle. */
    private static void awaitPage(PictureInfoActivity activity, String subtitle) {
        idleUntil(() -> text(activity, R.id.pictureinfoactivity_layout_smalltitle).equals(subtitle));
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static boolean inkAt(Bitmap bitmap, int x, int y) {
        for (int dy = -2; dy <= 2; dy++) {
            // Checks five pixels from y - 2 to y + 2, so a stroke a pixel or two off still counts;
            // only fairly opaque pixels with red below 100 count as ink.
            if (Color.alpha(bitmap.getPixel(x, y + dy)) > 100 && Color.red(bitmap.getPixel(x, y + dy)) < 100) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pagerOpensAtIndexAndShowsEachPictureWithItsTitleAndDate() throws Exception {
        // Times 1000, 2000 and 3000 go with one, two and three strokes; newest first, index 0 is
        // the three-stroke page.
        picture(1000, 300);
        picture(2000, 300, 750);
        picture(3000, 300, 750, 1200);
        PictureInfoActivity activity = open(1).get();    // newest first: the middle one
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pictureinfoactivity_layout_viewPager);
        SeekBar seekBar = activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_seekbar);
        // The subtitles as asserted: the two-stroke page shows "Note 02", the one-stroke page
        // "Note 01" and the three-stroke page "Note 03".
        awaitPage(activity, "Note 02");
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The title shows today's date, even though pictureTime was set to a few seconds after the
        // epoch.
        assertEquals(DateUtil.getCurrentDate(DateUtil.DATE_FORMAT), text(activity, R.id.pictureinfoactivity_layout_title));
        // The seek bar's maximum equals the shown page's stroke count: 2 here, then 1 and 3 after
        // paging.
        assertEquals(2, seekBar.getMax());

        pager.setCurrentItem(2);
        awaitPage(activity, "Note 01");
        assertEquals(1, seekBar.getMax());
        pager.setCurrentItem(0);
        awaitPage(activity, "Note 03");
        assertEquals(3, seekBar.getMax());

        // The shown page: its picture drawn over its wallpaper.
        idleUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((PhotoView) pager.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        Screens.savePng(pager, "target/pager.png");
        // Every page has a stroke at y 300, so whichever page child 0 holds shows ink at (108,
        // 60); at (108, 100), between strokes, the pixel is fully opaque because the wallpaper
        // lies beneath.
        Bitmap page = ((BitmapDrawable) ((PhotoView) pager.getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(inkAt(page, 108, 60));
        assertEquals(255, Color.alpha(page.getPixel(108, 100)));
    }

    @Test
    public void anIndexNoLongerListedOpensTheShownPageAndNoPageLeftGoesBack() throws Exception {
        PictureBean deleted = picture(1000, 300);
        deleted.setDelete(true);
        db.update(deleted, "isDelete");
        // With the only picture deleted, the pager opened without an index has nothing to show, so
        // it finishes and starts MainActivity.
        PictureInfoActivity empty = Robolectric.buildActivity(PictureInfoActivity.class, new Intent(app, PictureInfoActivity.class)).setup().get();
        idleUntil(empty::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        picture(2000, 300, 750);
        // Only one picture is listed now, so index 1 is past the end; the pager shows the listed
        // page instead, with its two strokes as the seek bar maximum.
        PictureInfoActivity activity = open(1).get();    // the gallery's second page, deleted since
        awaitPage(activity, "Note 01");
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_seekbar)).getMax());
    }

    @Test
    public void deleteAfterItsDialogRemovesThePageAndTheLastClosesThePager() throws Exception {
        PictureBean older = picture(1000, 300);
        PictureBean newer = picture(2000, 300, 750);
        ActivityController<PictureInfoActivity> controller = open(0);
        PictureInfoActivity activity = controller.get();
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pictureinfoactivity_layout_viewPager);
        // Index 0 is the newer, two-stroke picture.
        awaitPage(activity, "Note 02");

        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete dialog shows its message in the view with id export_dialog_layout_jpg.
        assertEquals(app.getString(R.string.delete_single_page), ((TextView) dialog.findViewById(R.id.export_dialog_layout_jpg)).getText().toString());
        // Cancelling leaves both pages in the pager.
        click(dialog, R.id.delete_dialog_layout_cancel);
        assertEquals(2, pager.getAdapter().getCount());

        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_delete).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.delete_dialog_layout_delete);
        idleUntil(() -> pager.getAdapter().getCount() == 1);
        // Deleting marks the shown picture with isDelete, and the pager moves to the older one.
        assertTrue(db.findById(PictureBean.class, newer.getId()).isDelete());
        assertFalse(db.findById(PictureBean.class, older.getId()).isDelete());
        awaitPage(activity, "Note 01");

        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_delete).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.delete_dialog_layout_delete);
        // Deleting the last page closes the pager and returns to MainActivity.
        idleUntil(activity::isFinishing);
        assertTrue(db.findById(PictureBean.class, older.getId()).isDelete());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A tap on the seek bar at fraction of its track, as a finger gives it. */
    private static void tap(SeekBar seekBar, float fraction) {
        // x is the left padding plus the given fraction of the track between the paddings, so 0 is
        // the track's start and 1 its end; y is the bar's middle.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN, then UP 10 ms later at the same point, make one tap.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static WkPaintView splitView(PictureInfoActivity activity) {
        ViewGroup container = activity.findViewById(R.id.pictureinfoactivity_layout_container_ly);
        // The split preview is the container's last child.
        return (WkPaintView) container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void splitPreviewsUpToTheChosenLineAndConfirmingMakesTwoPictures() throws Exception {
        PictureBean picture = picture(1000, 300, 750, 1200);
        PictureInfoActivity activity = open(0).get();
        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_split).performClick();
        SeekBar seekBar = activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_seekbar);
        View confirm = activity.findViewById(R.id.pictureinfoactivity_layout_confirm);
        idleUntil(() -> splitView(activity).getVisibility() == View.VISIBLE && !activity.loadingDialog.isShowing());
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // Entering split mode puts the bar at the full count of 3 strokes, with confirm disabled.
        assertEquals(3, seekBar.getProgress());
        assertFalse(confirm.isClickable());

        tap(seekBar, 0f);              // nothing before the split: refused
        assertEquals(0, seekBar.getProgress());
        assertFalse(confirm.isClickable());
        tap(seekBar, 1f);              // nothing after it: refused
        assertEquals(3, seekBar.getProgress());
        assertFalse(confirm.isClickable());
        // On a bar with maximum 3, a third of the track gives progress 1: one stroke before the
        // split and two after, so confirm becomes clickable.
        tap(seekBar, 1 / 3f);
        assertEquals(1, seekBar.getProgress());
        assertTrue(confirm.isClickable());
        activity.findViewById(R.id.pictureinfoactivity_layout_cancel).performClick();
        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_split).performClick();
        idleUntil(() -> splitView(activity).getVisibility() == View.VISIBLE && !activity.loadingDialog.isShowing());
        assertEquals(3, seekBar.getProgress());     // entered again: at the full count, refused
        assertFalse(confirm.isClickable());
        tap(seekBar, 1 / 3f);
        WkPaintView preview = splitView(activity);
        idleUntil(() -> {
            Bitmap shown = preview.saveBitmap();
            // The preview shows the first stroke at row 60 and not the second at row 150.
            return inkAt(shown, 108, 60) && !inkAt(shown, 108, 150);
        });
        Screens.savePng(preview, "target/split-preview.png");
        // Nor does it show the third stroke at row 240.
        assertFalse(inkAt(preview.saveBitmap(), 108, 240));

        confirm.performClick();
        // The split dialog's button confirms; the pager then finishes and returns to MainActivity.
        click(ShadowDialog.getLatestDialog(), R.id.split_dialog_layout_split);
        idleUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Ordered by id, the two pictures left hold one line and two lines.
        List<PictureBean> pictures = db.selector(PictureBean.class).where("isDelete", "=", false).orderBy("id").findAll();
        assertEquals(2, pictures.size());
        assertEquals(1, pictures.get(0).getLines(db).size());
        assertEquals(2, pictures.get(1).getLines(db).size());
        Bitmap rest = BitmapFileUtil.readBitmap(new File(app.getFilesDir(), pictures.get(1).getPictureName()).getPath());
        // The second picture's PNG has only the later strokes: ink at row 150, none at row 60.
        assertTrue(inkAt(rest, 108, 150) && !inkAt(rest, 108, 60));
    }

    @Test
    public void splitOfAPictureWhoseFileIsGonePreviewsFromItsLines() throws Exception {
        PictureBean picture = picture(1000, 300, 750);
        // With the PNG gone, the preview must be drawn from the stored lines.
        assertTrue(new File(app.getFilesDir(), picture.getPictureName()).delete());
        PictureInfoActivity activity = open(0).get();
        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_split).performClick();
        idleUntil(() -> splitView(activity).getVisibility() == View.VISIBLE && !activity.loadingDialog.isShowing());
        // With two strokes, half the track gives progress 1, so only the stroke at row 60 shows.
        tap(activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_seekbar), 1 / 2f);
        WkPaintView preview = splitView(activity);
        idleUntil(() -> inkAt(preview.saveBitmap(), 108, 60));
        assertFalse(inkAt(preview.saveBitmap(), 108, 150));
    }

    @Test
    public void splitOfALongPictureRebuildsItsFiftyLineBlockAndPreviewsFromIt() throws Exception {
        // 60 short strokes on a grid of 6 columns: stroke i at column i % 6, row i / 6.
        List<PointBean> points = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // Columns are 170 apart and rows 140 apart, and each stroke is 120 wide; stroke 49 is
            // column 1, row 8, so x 220 to 340 at y 1220, which is pixels 44 to 68 on row 244.
            int x = 50 + i % 6 * 170, y = 100 + i / 6 * 140;
            points.add(new PointBean(x, y, 600));
            points.add(new PointBean(x + 120, y, 600));
            // Three points per stroke, the last at pressure 0 ending it.
            points.add(new PointBean(x + 120, y, 0));
        }
        PictureBean picture = picture(1000, points);
        List<LineBean> lines = picture.getLines(db);
        File block = new File(app.getFilesDir(), String.valueOf(lines.get(49).getId()));
        assertFalse(block.exists());

        PictureInfoActivity activity = open(0).get();
        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_split).performClick();
        idleUntil(() -> splitView(activity).getVisibility() == View.VISIBLE && !activity.loadingDialog.isShowing());
        assertTrue(block.exists());
        Bitmap render = BitmapFileUtil.readBitmap(block.getPath());
        assertTrue(inkAt(render, 22, 20) && inkAt(render, 56, 244) && !inkAt(render, 90, 244));   // strokes 0, 49, not 50

        // 55/60 of the track gives progress 55 on a bar of 60 strokes: strokes 0 to 54 come before
        // the split.
        tap(activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_seekbar), 55 / 60f);
        WkPaintView preview = splitView(activity);
        // Stroke 54 is column 0, row 9: y 1360, pixel row 272.
        idleUntil(() -> inkAt(preview.saveBitmap(), 22, 272));         // stroke 54
        Bitmap shown = preview.saveBitmap();
        Screens.savePng(preview, "target/split-preview-blocks.png");
        assertTrue(inkAt(shown, 22, 20) && inkAt(shown, 56, 244));   // strokes 0 and 49, from the block
        // Stroke 55 is column 1, row 9, the first stroke after the split.
        assertFalse(inkAt(shown, 56, 272));                          // stroke 55: after the split
    }

    @Test
    public void exportWritesThePictureAndReportsBack() throws Exception {
        PictureBean picture = picture(1000, 300);
        ActivityController<PictureInfoActivity> controller = open(0);
        PictureInfoActivity activity = controller.get();
        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_export).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.export_dialog_layout_png);
        // Exported under the picture's own file name in the external files directory.
        File file = new File(app.getExternalFilesDir(null), picture.getPictureName());
        // Waits for the EXPORT intent that the screen starts once the file is written.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(file.exists());
        assertTrue(inkAt(BitmapFileUtil.readBitmap(file.getPath()), 108, 60));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals("EXPORT", back.getAction());
        // Handing the intent back shows the success toast.
        controller.newIntent(back);
        assertEquals(app.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recognizeOpensTheRecognitionScreenWhenANetworkIsUp() throws Exception {
        PictureBean picture = picture(1000, 300);
        PictureInfoActivity activity = open(0).get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the recognize button only shows the no_network toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_recognize).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

        // A connected Wi-Fi network lets it open MyScriptActivity with the picture as a
        // serializable extra.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        activity.findViewById(R.id.pictureinfoactivity_layout_bottomBar_recognize).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyScriptActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(picture.getId(), ((PictureBean) intent.getSerializableExtra("PICTURE")).getId());
    }

    @Test
    public void editOpensLiveWritingOnThePictureAndNewStrokesAreAddedToIt() throws Exception {
        PictureBean picture = picture(1000, 300);
        PictureInfoActivity activity = open(0).get();
        activity.findViewById(R.id.pictureinfoactivity_layout_edit).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());     // no pad connected: a dialog says so

        // The connect steps follow: permissions, Bluetooth on, services started, then the Pad
        // advertising under the MAC the client is asked for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Services.startRequested();
        Pad pad = new Pad("Pad One", "C0:4D:00:00:00:01").advertise();
        try {
            RxBleDevice device = app.getBleClient().getBleDevice("C0:4D:00:00:00:01");
            // CONNECTSTATE and then CONNECT are posted as BleWriteEvents for the device, in that
            // order.
            for (BluetoothAction action : new BluetoothAction[]{BluetoothAction.CONNECTSTATE, BluetoothAction.CONNECT}) {
                BleWriteEvent event = new BleWriteEvent(action);
                event.setDevice(device);
                EventBus.getDefault().post(event);
            }
            // Waits for all three: the app's connected device, the client's connection state and
            // the pad having notifications on.
            idleUntil(() -> app.getConnectedDevice() != null && device.getConnectionState() == RxBleConnectionState.CONNECTED && pad.isNotifying());
            // A further 200 ms pause before editing.
            Thread.sleep(200);

            activity.findViewById(R.id.pictureinfoactivity_layout_edit).performClick();
            Intent edit = shadowOf(activity).getNextStartedActivity();
            assertEquals(RealTimeActivity.class.getName(), edit.getComponent().getClassName());
            RealTimeActivity live = Robolectric.buildActivity(RealTimeActivity.class, edit).setup().get();
            idleUntil(() -> live.findViewById(R.id.realtimeactivity_layout_WkPaintView).getVisibility() == View.VISIBLE
                    && !live.loadingDialog.isShowing());    // the pad answered the mode; the picture is loaded
            // A stroke from x 100 to 900 across y 1200, which is pixel row 240.
            pad.sendStroke(Arrays.asList(new int[]{100, 1200, 600}, new int[]{500, 1200, 600}, new int[]{900, 1200, 600}));
            // The picture's ten stored points plus four for the new stroke.
            idleUntil(() -> db.selector(PointBean.class).count() == 10 + 4);
            Thread.sleep(100);     // the line's callback follows its points
            live.onBackPressed();
            idleUntil(live::isFinishing);
        } finally {
            // The pad is closed even if a wait fails.
            pad.close();
        }
        // The new stroke is saved as a second line of the same picture, and its PNG now shows ink
        // on both rows 60 and 240.
        assertEquals(2, picture.getLines(db).size());
        Bitmap png = BitmapFileUtil.readBitmap(new File(app.getFilesDir(), picture.getPictureName()).getPath());
        assertTrue(inkAt(png, 108, 60) && inkAt(png, 108, 240));
    }
}
