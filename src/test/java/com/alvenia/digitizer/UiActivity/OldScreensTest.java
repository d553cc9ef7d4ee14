/*
 * Drives the older screens of the app through Robolectric against a scripted Pad that advertises
 * under MAC. Each test opens screens with open, follows the intents they start with follow, and
 * connects through connect. Points the pad sends are counted from the EventBus into livePoints,
 * which the tests wait on with exact totals. Saved pages are then compared with the strings that
 * stored builds, and pictures are checked with inkAt. tearDown drops the link, destroys every
 * screen that is still alive, then stops the services and closes the pad.
 */
package com.alvenia.digitizer.UiActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.alvenia.digitizer.ui.Screens.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvenia.digitizer.Base.MyApplication;
import com.alvenia.digitizer.Base.PageHistoryGridViewAdapter;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.guide.GuideSelectDeviceActivity;
import com.alvenia.digitizer.ui.activity.guide.GuideSetDeviceNameActivity;
import com.alvenia.digitizer.ui.activity.settings.AboutActivity;
import com.alvenia.digitizer.ui.custom.CustomCircleProgressBar;
import com.alvenia.einksdk.Bluetooth.EventBTPoint;
import com.alvenia.einksdk.DBdata.PageBean;
import com.alvenia.einksdk.DBdata.PointBean;
import com.alvenia.einksdk.EinkClient.EinkClient;
import com.alvenia.einksdk.EinkClient.EinkPaintView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import host.Pad;
import host.Services;

/**
 * The older screens (UiActivity) as the app joins them: each opened from its intent, on the one
 * EinkClient of MyApplication, its two services bound as a phone binds them, against the stand-in
 * pad connected by MAC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldScreensTest {
    /**
     * The same address is given to the pad when it advertises and to the client when it connects,
     * so the two must match.
     */
    private static final String MAC = "C0:4D:00:00:00:0B";
    private MyApplication app;
    private EinkClient client;
    private Pad pad;
    /**
     * Every controller that open builds is kept here, so tearDown can destroy the screens a test
     * left alive.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    /**
     * Each EventBTPoint counts once. A stroke of n points gives n + 1 events, since a pen-up
     * follows it: 15 points give 16, two strokes of 60 give 122.
     */
    private final AtomicInteger livePoints = new AtomicInteger();

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        client = app.getEinkClient();
        // Location permissions are granted and the Bluetooth adapter is turned on before any
        // screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pad = new Pad("Old Pad", MAC).advertise();
        // Registering this instance is what delivers the onPoint events below.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onPoint(EventBTPoint point) {
        livePoints.incrementAndGet();
    }

    @After
    public void tearDown() {
        // the link ends inside this test, so no late state of it reaches the next one
        if (pad.isNotifying()) {
            // The link is dropped, the client is awaited until it reports being disconnected, and
            // 100 ms more pass, all before any screen is destroyed.
            pad.drop();
            idleUntil(() -> !client.IsBluetoothConnected());
            pause(100);
        }
        for (ActivityController<?> controller : open) {
            // Screens that finished themselves during the test are already destroyed and are
            // skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Services are stopped and the pad is closed only after the screens are gone.
        Services.stopAll();
        pad.close();
    }

    private void pause(long ms) {
        // This waits wall-clock time by polling idleUntil until the deadline passes, instead of
        // sleeping.
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Opens a screen from its intent and gives it the window's focus, as a phone does. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup() runs the activity up to resumed and visible; the looper is then idled so posted
        // work runs before and after the focus change.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        open.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the screen the app started last, which must be of this class. */
    private <T extends Activity> ActivityController<T> follow(Class<T> cls) {
        // Each call takes the next intent from the app's queue of started activities, so one
        // intent is never seen twice.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** Connects the pad by MAC; the screen then comes back (resume, focus) and sets its mode. */
    private void connect(ActivityController<?> screen) {
        client.StartConnectDevice(MAC);
        // Both sides must be ready, the client connected and the pad notifying, and then 200 ms
        // pass before the screen is cycled.
        idleUntil(() -> client.IsBluetoothConnected() && pad.isNotifying());
        pause(200);
        screen.pause().resume();
        screen.windowFocusChanged(false).windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stroke of n points from (x0, y0) to (x1, y1). */
    private static List<int[]> line(int x0, int y0, int x1, int y1, int n) {
        List<int[]> stroke = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Integer steps: for line(100, 300, 980, 300, 20), point 1 is at x = 100 + 880 * 1 /
            // 19 = 146 and point 19 lands exactly on 980; every point has pressure 500. n must be
            // at least 2, or the division is by zero.
            stroke.add(new int[]{x0 + (x1 - x0) * i / (n - 1), y0 + (y1 - y0) * i / (n - 1), 500});
        }
        return stroke;
    }

    /** A page of a horizontal stroke at y and a vertical one at x = y (big enough to be kept). */
    private static List<List<int[]>> page(int y) {
        // For page(300): x runs 100 to 980 at y 300, and y runs 100 to 1400 at x 300.
        return Arrays.asList(line(100, y, 980, y, 20), line(y, 100, y, 1400, 20));
    }

    private List<PageBean> pages() {
        return client.GetAllPageInfo();
    }

    private static int tiles(MainActivity main) {
        // The count is read from the activity's private gridViewAdapter field through reflection.
        return ((PageHistoryGridViewAdapter) ReflectionHelpers.getField(main, "gridViewAdapter")).getCount();
    }

    /** The page's points as "line:x,y,p". */
    private List<String> points(int pageId) {
        List<String> out = new ArrayList<>();
        for (PointBean p : client.GetPagePoinDate(pageId)) {
            out.add(p.getLineId() + ":" + p.getX() + "," + p.getY() + "," + p.getP());
        }
        return out;
    }

    /** What the pad's strokes become on a page: points, then a pen-up at the last one. */
    private static List<String> stored(int firstLine, List<List<int[]>> strokes) {
        List<String> out = new ArrayList<>();
        int line = firstLine;
        for (List<int[]> stroke : strokes) {
            for (int[] p : stroke) {
                out.add(line + ":" + p[0] + "," + p[1] + "," + p[2]);
            }
            int[] last = stroke.get(stroke.size() - 1);
            out.add(line++ + ":" + last[0] + "," + last[1] + ",0");
        }
        return out;
    }

    /** Ink (a dark pixel) near the pad point (x, y) in a picture of the pad's shape. */
    private static boolean inkAt(Bitmap picture, int x, int y) {
        // The smaller ratio maps pad points into a picture of the pad's shape: a 540 x 755 picture
        // gives r = 0.5, so the pad point (540, 300) is checked at (270, 150).
        float r = Math.min(picture.getWidth() / 1080f, picture.getHeight() / 1510f);
        int cx = Math.round(x * r), cy = Math.round(y * r);
        // Searches a 7 x 7 window for a pixel that is mostly opaque and has little red.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                int px = cx + dx, py = cy + dy;
                if (px >= 0 && py >= 0 && px < picture.getWidth() && py < picture.getHeight()
                        && Color.alpha(picture.getPixel(px, py)) > 128 && Color.red(picture.getPixel(px, py)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The old main screen with the pad connected and these pages synced from it. */
    @SafeVarargs
    private final ActivityController<MainActivity> mainWithPages(List<List<int[]>>... written) {
        for (List<List<int[]>> strokes : written) {
            // The pages are added before the screen opens, so they arrive through the sync on
            // connect; the tile count then has to reach the number of pages.
            pad.addPage(strokes);
        }
        ActivityController<MainActivity> main = open(MainActivity.class, null);
        connect(main);
        idleUntil(() -> tiles(main.get()) == written.length);
        return main;
    }

    /** The first stroke's y (the page's name in these tests). */
    private int yOf(PageBean page) {
        // page(y) starts at (100, y), so the first stored point gives back y.
        return client.GetPagePoinDate(page.getId()).get(0).getY();
    }

    /** Taps the grid's tile of page i (one date: a header row, then two tiles a row). */
    private static void tapTile(MainActivity main, int i) {
        StickyGridHeadersGridView grid = main.findViewById(R.id.mainactivity_layout_list);
        // The header fills positions 0 and 1 of the two-column grid, so tile 0 sits at position 2;
        // the child index is counted from the first visible position.
        int wrapped = i + 2;
        grid.performItemClick(grid.getChildAt(wrapped - grid.getFirstVisiblePosition()), wrapped, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenSyncsThePadsPagesIntoTheGridWithThumbnailsAndStatus() throws Exception {
        // A power of 20 is what the "Low battery" label checked below is expected from.
        pad.setPower(20);
        pad.addPage(page(300));
        pad.addPage(page(800));
        ActivityController<MainActivity> main = open(MainActivity.class, null);
        TextView label = main.get().findViewById(R.id.mainactivity_layout_type);
        assertEquals(app.getString(R.string.unConnect), label.getText().toString());
        List<String> labels = new ArrayList<>();
        // The label text changes several times during the sync, so every value it passes through
        // is recorded for the checks after it.
        label.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(android.text.Editable s) {
                labels.add(s.toString());
            }
        });
        connect(main);
        idleUntil(() -> tiles(main.get()) == 2);
        // Each label only has to appear at some point; their order is not checked.
        assertTrue(labels.toString(), labels.contains("Connected"));
        assertTrue(labels.toString(), labels.contains("Syncing (2/2)"));
        assertTrue(labels.toString(), labels.contains("Syncing (1/2)"));
        assertTrue(labels.toString(), labels.contains("Low battery"));

        for (PageBean page : pages()) {
            Bitmap thumbnail = BitmapFactory.decodeFile(page.getPageIconPath());
            assertNotNull(thumbnail);
            // A page(300) page starts at "0:100,300,500", so its first entry ends with ",300,500".
            int y = points(page.getId()).get(0).endsWith(",300,500") ? 300 : 800;
            assertTrue(inkAt(thumbnail, 540, y));
            assertTrue(inkAt(thumbnail, y, 1000));
            // 1100 - y is the other page's horizontal line (800 for page 300, 300 for page 800),
            // so one page's strokes must not show on the other's thumbnail.
            assertFalse(inkAt(thumbnail, 540, 1100 - y));
        }
        Screens.savePng(main.get().getWindow().getDecorView(), "target/oldui/main.png");
    }

    @Test
    public void mainScreenCombinesAndDeletesTheSelectedPages() {
        ActivityController<MainActivity> controller = mainWithPages(page(300), page(600), page(900));
        MainActivity main = controller.get();
        List<PageBean> before = pages();
        // The y of each page is taken in the order the client lists them, since expected points
        // are built from it.
        int[] ys = {yOf(before.get(0)), yOf(before.get(1)), yOf(before.get(2))};
        click(main, R.id.mainactivity_layout_edit);
        // the notification shade pulled down and back up: still in edit mode
        controller.windowFocusChanged(false).windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainactivity_layout_bottomBar).getVisibility());
        // Tiles 0 and 2 are selected, leaving the middle page out of the merge.
        tapTile(main, 0);
        tapTile(main, 2);
        click(main, R.id.mainactivity_layout_bottomBar_combine);

        // the two merged into a new page, in grid order, the originals gone
        List<PageBean> after = pages();
        assertEquals(2, after.size());
        PageBean merged = after.get(0);
        // The first page keeps line numbers 0 and 1, and the second page's lines continue as 2 and
        // 3.
        List<String> both = stored(0, page(ys[0]));
        both.addAll(stored(2, page(ys[2])));
        assertEquals(both, points(merged.getId()));
        // The page that was not selected keeps its id and becomes the second tile.
        assertEquals(before.get(1).getId(), after.get(1).getId());
        Bitmap thumbnail = BitmapFactory.decodeFile(merged.getPageIconPath());
        assertTrue(inkAt(thumbnail, 540, ys[0]) && inkAt(thumbnail, 540, ys[2]));
        assertFalse(inkAt(thumbnail, 540, ys[1]));

        // Tile 0 is now the merged page; deleting it leaves only the middle page.
        tapTile(main, 0);
        click(main, R.id.mainactivity_layout_bottomBar_delete);
        assertEquals(1, pages().size());
        assertEquals(before.get(1).getId(), pages().get(0).getId());
        assertEquals(1, tiles(main));
    }

    @Test
    public void aTileOpensThePagerWhichExportsSharesAndDeletes() {
        MainActivity main = mainWithPages(page(300), page(800)).get();
        List<PageBean> pages = pages();
        tapTile(main, 0);
        PictureInfoActivity pager = follow(PictureInfoActivity.class).get();
        ViewPager viewPager = pager.findViewById(R.id.pictureinfoactivity_layout_viewPager);
        assertEquals(2, viewPager.getAdapter().getCount());
        assertEquals(0, viewPager.getCurrentItem());
        assertEquals(pages.get(0).getPageCreateDate(),
                ((TextView) pager.findViewById(R.id.pictureinfoactivity_layout_title)).getText().toString());

        String icon = pages.get(0).getPageIconPath();
        int y = yOf(pages.get(0));
        // Each pair gives the dialog option and the suffix that replaces ".png" in the icon path:
        // an icon "a.png" exports to "a_.png" for PNG and to "a.jpg" for JPEG.
        for (String[] format : new String[][]{{"png", "_.png"}, {"jpg", ".jpg"}}) {
            click(pager, R.id.pictureinfoactivity_layout_bottomBar_export);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The option's view id is looked up by name, as "export_dialog_layout_png" or
            // "export_dialog_layout_jpg".
            dialog.findViewById(pager.getResources().getIdentifier("export_dialog_layout_" + format[0], "id", pager.getPackageName())).performClick();
            assertFalse(dialog.isShowing());
            File exported = new File(icon.replace(".png", format[1]));
            // Each export starts a chooser that wraps a multiple-file send holding only the
            // exported file.
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            assertEquals(Arrays.asList(Uri.fromFile(exported)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            Bitmap copy = BitmapFactory.decodeFile(exported.getPath());
            assertTrue(inkAt(copy, 540, y) && inkAt(copy, y, 1000));
            assertFalse(inkAt(copy, 540, 1100 - y));
        }

        // Deleting removes the page on view and keeps the other; deleting the last page also
        // finishes the pager.
        click(pager, R.id.pictureinfoactivity_layout_bottomBar_delete);
        assertEquals(1, pages().size());
        assertEquals(pages.get(1).getId(), pages().get(0).getId());
        assertEquals(1, viewPager.getAdapter().getCount());
        click(pager, R.id.pictureinfoactivity_layout_bottomBar_delete);
        assertTrue(pages().isEmpty());
        assertTrue(pager.isFinishing());
    }

    @Test
    public void thePagerKeepsThePageOnViewAndTakesInPagesSyncedMeanwhile() {
        MainActivity main = mainWithPages(page(300), page(800)).get();
        tapTile(main, 0);
        ActivityController<PictureInfoActivity> pager = follow(PictureInfoActivity.class);
        ViewPager viewPager = pager.get().findViewById(R.id.pictureinfoactivity_layout_viewPager);
        // Item 1 is shown before the focus change, so the check after it shows that the position
        // is kept.
        viewPager.setCurrentItem(1);
        // the export dialog closed: focus comes back
        pager.windowFocusChanged(false).windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, viewPager.getCurrentItem());
        // a page written offline is synced while the pager shows, then the user swipes to it
        pad.addPage(page(500));
        // The new page is announced to the client, which syncs it while the pager is open; the
        // adapter has to grow to 3.
        pad.pageNotify();
        idleUntil(() -> viewPager.getAdapter().getCount() == 3);
        viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, viewPager.getCurrentItem());
    }

    @Test
    public void thePagersEditAddsLiveStrokesToTheOldOnesOnANewPage() {
        MainActivity main = mainWithPages(page(300)).get();
        PageBean old = pages().get(0);
        tapTile(main, 0);
        PictureInfoActivity pager = follow(PictureInfoActivity.class).get();
        click(pager, R.id.pictureinfoactivity_layout_edit);
        // Edit hands over to the live screen, which gets the old page's id in the PageBeanId
        // extra.
        assertTrue(pager.isFinishing());
        ActivityController<RealTimeActivity> live = follow(RealTimeActivity.class);
        assertEquals(old.getId(), live.getIntent().getIntExtra("PageBeanId", -1));
        // Strokes are sent only after the pad has received AI+MODE=1 and 300 ms more have passed.
        idleUntil(() -> pad.received().contains("AI+MODE=1"));
        pause(300);
        List<int[]> added = line(100, 1300, 900, 1300, 15);
        pad.sendStroke(added);
        // 15 points plus a pen-up make 16 events.
        idleUntil(() -> livePoints.get() == 16);
        pause(100);
        click(live.get(), R.id.realtimeactivity_layout_back);
        assertTrue(live.get().isFinishing());

        // a new page with the old strokes and the new one replaces the page edited
        List<PageBean> pages = pages();
        assertEquals(1, pages.size());
        // The edited result is a new page and the old one is gone.
        assertTrue(pages.get(0).getId() != old.getId());
        List<String> expected = stored(0, page(300));
        expected.addAll(stored(2, Arrays.asList(added)));
        assertEquals(expected, points(pages.get(0).getId()));
    }

    @Test
    public void thePagersSplitMakesTwoPagesAtTheChosenLine() {
        // Three strokes at y 300, 700 and 1100.
        List<List<int[]>> strokes = Arrays.asList(line(100, 300, 900, 300, 20), line(100, 700, 900, 700, 20),
                line(100, 1100, 900, 1100, 20));
        MainActivity main = mainWithPages(strokes).get();
        PageBean page = pages().get(0);
        tapTile(main, 0);
        PictureInfoActivity pager = follow(PictureInfoActivity.class).get();
        click(pager, R.id.pictureinfoactivity_layout_bottomBar_split);
        assertTrue(pager.isFinishing());
        SqlitActivity split = follow(SqlitActivity.class).get();
        SeekBar lineBar = split.findViewById(R.id.sqlitactivity_layout_line);
        assertEquals(1, lineBar.getMax());
        // With progress 1 the preview keeps the strokes at 300 and 700 and leaves out the one at
        // 1100.
        lineBar.setProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap preview = client.GetEinkView().saveBitmap();
        assertTrue(inkAt(preview, 500, 300) && inkAt(preview, 500, 700));
        assertFalse(inkAt(preview, 500, 1100));
        click(split, R.id.sqlitactivity_layout_split);
        assertTrue(split.isFinishing());

        List<PageBean> pages = pages();
        assertEquals(2, pages.size());
        // The page that was split no longer exists.
        assertTrue(client.GetPageInfo(page.getId()) == null);
        List<String> parts = new ArrayList<>();
        for (PageBean part : pages) {
            parts.add(points(part.getId()).toString());
        }
        // Each part numbers its lines again from 0; the parts are compared as strings, so the
        // order of the two pages does not matter.
        assertTrue(parts.contains(stored(0, strokes.subList(0, 2)).toString()));
        assertTrue(parts.contains(stored(0, strokes.subList(2, 3)).toString()));
    }

    @Test
    public void liveWritingDrawsOnTheChosenWallpaperAndSavesAtFlipAndBack() throws Exception {
        ActivityController<RealTimeActivity> live = open(RealTimeActivity.class, null);
        connect(live);
        idleUntil(() -> pad.received().contains("AI+MODE=1"));
        pause(300);
        List<List<int[]>> written = Arrays.asList(line(100, 400, 980, 400, 60), line(540, 200, 540, 1300, 60));
        for (List<int[]> stroke : written) {
            pad.sendStroke(stroke);
        }
        // Two strokes of 60 points, each with a pen-up, make 122 events.
        idleUntil(() -> livePoints.get() == 122);
        pause(100);
        RealTimeActivity screen = live.get();
        EinkPaintView board = screen.findViewById(R.id.online_panintview);
        assertTrue(inkAt(board.saveBitmap(), 800, 400) && inkAt(board.saveBitmap(), 540, 1000));
        // (800, 1000) lies on neither stroke, which run along y = 400 and x = 540.
        assertFalse(inkAt(board.saveBitmap(), 800, 1000));

        View panel = screen.findViewById(R.id.realtimeactivity_layout_wallpaper_list_lt);
        click(screen, R.id.realtimectivity_layout_bottomBar_wallpaper);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((RadioGroup) screen.findViewById(R.id.wallpaper_sel)).check(R.id.radioButton3);
        assertEquals(R.drawable.line_paper, PreferenceUtil.getInt(app, "WALLPAPER_SELECT_ID", 0));
        assertEquals(R.drawable.line_paper, shadowOf(board.getBackground()).getCreatedFromResId());
        click(screen, R.id.realtimectivity_layout_bottomBar_wallpaper);
        assertEquals(View.GONE, panel.getVisibility());
        Screens.savePng(screen.getWindow().getDecorView(), "target/oldui/live.png");

        // the pad's page key saves the page and the board starts again
        pad.flip();
        // The flip saves the page written so far and clears the board.
        idleUntil(() -> pages().size() == 1);
        assertEquals(stored(0, written), points(pages().get(0).getId()));
        assertFalse(inkAt(board.saveBitmap(), 800, 400));
        List<int[]> more = line(100, 1200, 980, 1200, 60);
        pad.sendStroke(more);
        // 122 events so far plus 61 for the new 60-point stroke make 183.
        idleUntil(() -> livePoints.get() == 183);
        pause(100);
        click(screen, R.id.realtimeactivity_layout_back);
        assertTrue(screen.isFinishing());
        assertEquals(2, pages().size());
        assertEquals(stored(0, Arrays.asList(more)), points(pages().get(0).getId()));
    }

    @Test
    public void settingsShowThePadAndOpenTheirRows() {
        pad.setPower(60);
        long synced = 1781000000000L;
        // The time of the last sync is stored before the screen opens, and the screen shows it
        // formatted as month, day and time.
        PreferenceUtil.putLong(app, "UPDATE_TIME", synced);
        ActivityController<SettingsActivity> controller = open(SettingsActivity.class, null);
        SettingsActivity settings = controller.get();
        TextView state = settings.findViewById(R.id.setting_name_connectType);
        assertEquals(app.getString(R.string.setting_unconnect_tip), state.getText().toString());
        connect(controller);
        assertEquals(app.getString(R.string.setting_connect_tip), state.getText().toString());
        assertEquals("Old Pad", ((TextView) settings.findViewById(R.id.settingsactivity_layout_deviceName)).getText().toString());
        assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(synced),
                ((TextView) settings.findViewById(R.id.settingsactivity_layout_sync)).getText().toString());
        ImageView battery = settings.findViewById(R.id.settingsactivity_layout_battery);
        idleUntil(() -> battery.getDrawable() != null);
        // A power of 60 is expected to show the power_half_50 icon.
        assertEquals(R.mipmap.power_half_50, shadowOf(battery.getDrawable()).getCreatedFromResId());

        int[] rows = {R.id.setting_logo_ly, R.id.settingsactivity_layout_deviceName_ly,
                R.id.settingsactivity_layout_wallpaper_ly, R.id.settingsactivity_layout_about_ly};
        Class<?>[] opened = {GuideSelectDeviceActivity.class, GuideSetDeviceNameActivity.class,
                WallpaperActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
            // Only the first two rows, the logo and the device name, start their screen with
            // REGUIDE set.
            assertEquals(i < 2, next.getBooleanExtra("REGUIDE", false));
        }
        click(settings, R.id.settingsactivity_layout_back);
        // Back starts the main screen and finishes settings.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theWallpaperGridStoresThePaperTappedForThePadViews() {
        WallpaperActivity screen = open(WallpaperActivity.class, null).get();
        GridView grid = screen.findViewById(R.id.wallpaperactivity_layout_list);
        assertEquals(7, grid.getAdapter().getCount());
        // Tapping the fourth paper stores line_p_paper and closes the grid; a live screen opened
        // afterwards uses it for its board.
        grid.performItemClick(grid.getChildAt(3), 3, grid.getItemIdAtPosition(3));
        assertEquals(R.drawable.line_p_paper, PreferenceUtil.getInt(app, "WALLPAPER_SELECT_ID", 0));
        assertTrue(screen.isFinishing());
        EinkPaintView board = open(RealTimeActivity.class, null).get().findViewById(R.id.online_panintview);
        assertEquals(R.drawable.line_p_paper, shadowOf(board.getBackground()).getCreatedFromResId());
    }

    @Test
    public void firmwareUpdateFillsTheRingAndEndsOk() throws Exception {
        byte[] image = new byte[3000];
        // A 3000-byte pattern, so the image the pad receives can be compared byte for byte.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        File file = new File(app.getFilesDir(), "fw.bin");
        Files.write(file.toPath(), image);
        // opened from the main screen, with the pad connected; its old firmware waits for the update
        pad.setVersion(1200);
        connect(open(MainActivity.class, null));
        ActivityController<UpdateFirmwareActivity> update = open(UpdateFirmwareActivity.class,
                new Intent(app, UpdateFirmwareActivity.class).putExtra("Path", "file://" + file.getPath() + "##fw.bin"));
        CustomCircleProgressBar ring = update.get().findViewById(R.id.updatefirmwareactivity_layout_updateText_progress);
        TextView percent = update.get().findViewById(R.id.updatefirmwareactivity_layout_updateText_progress_txt);
        // focus leaving and coming back mid-transfer (the notification shade) leaves it running
        idleUntil(() -> ring.getProgress() > 0);
        update.windowFocusChanged(false).windowFocusChanged(true);
        // the transfer fills half the ring (of 100), then the screen counts on to the end
        idleUntil(() -> pad.firmware() != null && ring.getProgress() == 50);
        assertArrayEquals(image, pad.firmware());
        assertEquals(app.getString(R.string.done) + " 50%", percent.getText().toString());
        // The looper clock is advanced in 100 ms steps until the screen has counted on to 52.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ring.getProgress() == 52;
        });
        // After 24.5 s more the text reads 100%, but the screen finishes with RESULT_OK only a
        // second after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(24500));
        assertEquals(app.getString(R.string.done) + " 100%", percent.getText().toString());
        assertFalse(update.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(update.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(update.get()).getResultCode());
    }
}
