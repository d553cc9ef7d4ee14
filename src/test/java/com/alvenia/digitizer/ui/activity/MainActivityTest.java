/*
 * Drives the main screen's gallery with pictures placed the way the app stores them: picture()
 * writes a row and its PNG directly, and syncedPage() sends raw page bytes through the bound
 * CanvasService. Each test builds its pictures, then calls start() to create the screen and run
 * the main looper. It then clicks buttons, taps grid positions and presses dialog buttons, idling
 * after each so posted work runs. The grid puts a header and a filler cell before each day's
 * pictures in two columns, so tap positions count those cells. The shared clock makes every
 * picture() newer than the one before and gives each a distinct file name; tearDown only stops the
 * services.
 */
package com.alvenia.digitizer.ui.activity;

import static com.alvenia.digitizer.ui.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.canvas.AsyncCallbacks;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.event.SavePageEvent;
import com.alvenia.digitizer.event.SplitDoneEvent;
import com.alvenia.digitizer.service.CanvasService;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.settings.SettingsActivity;
import com.alvenia.digitizer.ui.adapter.PictureGridAdapter;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.DisplayUtil;
import com.alvenia.digitizer.util.ImageEncoder;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import host.Services;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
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
import org.robolectric.util.ReflectionHelpers;
import org.xutils.DbManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main screen as the app reaches it: pictures in the app's database and files, CanvasService
 * bound as a phone binds it, the Bluetooth adapter on and no pad connected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private DigitizerApplication app;
    private DbManager db;
    private CanvasService canvas;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Start time in ms; picture() adds one minute per call, so the first picture is named
     * 1700000060000.png and each later one sorts as newer.
     */
    private long clock = 1700000000000L;

    @Before
    public void setUp() throws Exception {
        app = DigitizerApplication.getInstance();
        db = app.getDbManager();
        // xUtils keeps one database open per name for the whole run.
        db.delete(PictureBean.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bound here so syncedPage() can queue SavePageEvent tasks on it.
        canvas = Services.bind(CanvasService.class);
    }

    @After
    public void tearDown() {
        Services.stopAll();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever the screen posted to the main looper while starting, before any assertion.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture stored as the canvas jobs store one: a row and its PNG in getFilesDir(). */
    private PictureBean picture(String day, boolean deleted, int color) throws Exception {
        PictureBean picture = new PictureBean();
        clock += 60000;
        // The day string is the grouping key and the header text the gallery shows.
        picture.setPictureCreateTime(day);
        picture.setPictureTime(clock);
        picture.setUpdateTime(clock);
        picture.setDelete(deleted);
        picture.setPictureName(clock + ".png");
        // 216 x 302 is also the page size the PDF export test expects; the line from (30, 60) to
        // (186, 240) passes through the centre (108, 150).
        Bitmap bitmap = Bitmap.createBitmap(216, 302, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(12);
        new Canvas(bitmap).drawLine(30, 60, 186, 240, paint);
        BitmapFileUtil.saveBitmap(bitmap, new File(app.getFilesDir(), picture.getPictureName()).getPath());
        // saveBindingId writes the row and sets its id on the object, which tests later compare.
        db.saveBindingId(picture);
        return picture;
    }

    /** A page synced from the pad and saved by CanvasService (once the screen has sized the pad). */
    private PictureBean syncedPage(int y) throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        for (int i = 0; i <= 10; i++) {
            // Each point is x, y and pressure as 16-bit little-endian values; x runs from 100 to
            // 900 in steps of 80, and pressure is 500 except 0 on the last point. For x = 900
            // (0x384) the bytes are 0x84 then 0x03.
            for (int v : new int[]{100 + 80 * i, y, i < 10 ? 500 : 0}) {
                page.write(v & 0xFF);
                page.write(v >> 8 & 0xFF);
            }
        }
        final PictureBean[] saved = new PictureBean[1];
        canvas.addTask(new SavePageEvent(ImageEncoder.decode(page.toByteArray()),
                new AsyncCallbacks.ResultCallback<PictureBean>() {
                    public void onStart() {
                    }

                    public void onSuccess(PictureBean picture) {
                        saved[0] = picture;
                    }

                    public void onFailure(Exception e) {
                        // Any failure to save fails the test from the callback.
                        throw new AssertionError(e);
                    }
                }));
        // Polls the looper until onSuccess has stored the saved picture.
        idleUntil(() -> saved[0] != null);
        return saved[0];
    }

    private PictureGridAdapter adapter() {
        return ReflectionHelpers.getField(activity, "pictureAdapter");
    }

    private StickyGridHeadersGridView grid() {
        return (StickyGridHeadersGridView) activity.findViewById(R.id.mainactivity_layout_list);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the tile of the picture at this gallery index, with two columns under headers. */
    private void tap(int wrappedPosition) {
        // The position counts header and filler cells; no view is passed.
        grid().performItemClick(null, wrappedPosition, 0);
        idle();
    }

    private static String dialogText(Dialog dialog) {
        // Joins the text of every TextView in the dialog's view tree, depth-first, each followed
        // by '|', so a test can look for one string with contains.
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void galleryGroupsPicturesByDayNewestFirstWithoutDeletedOnes() throws Exception {
        // Created oldest first: oldA, oldB, a deleted one, newest, then a deleted one on another
        // day; only the three not deleted must show, newest time first.
        PictureBean oldA = picture("2024-03-01", false, Color.BLUE);
        PictureBean oldB = picture("2024-03-01", false, Color.RED);
        picture("2024-03-01", true, Color.BLACK);
        PictureBean newest = picture("2024-05-20", false, Color.rgb(0, 150, 0));
        picture("2024-04-10", true, Color.BLACK);
        start();

        PictureGridAdapter adapter = adapter();
        assertEquals(3, adapter.getCount());
        // Newest comes first, then oldB before oldA, since oldB was created a minute later.
        int[] ids = {newest.getId(), oldB.getId(), oldA.getId()};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], ((PictureBean) adapter.getItem(i)).getId());
        }
        // Items 1 and 2 share a day and so a header id; item 0 has its own.
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        assertTrue(adapter.getHeaderId(0) != adapter.getHeaderId(1));
        // Header views are asked for by item position: item 0 heads 2024-05-20, and item 2 lies
        // under 2024-03-01. The deleted 2024-04-10 picture gives no header.
        assertEquals("2024-05-20", ((TextView) adapter.getHeaderView(0, null, grid())).getText().toString());
        assertEquals("2024-03-01", ((TextView) adapter.getHeaderView(2, null, grid())).getText().toString());
        assertEquals(View.VISIBLE, grid().getVisibility());
        // With pictures listed, the guide is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainactivity_layout_guide_ly).getVisibility());

        Screens.savePng(activity.getWindow().getDecorView(), "target/main-screen.png");
    }

    @Test
    public void emptyGalleryShowsTheGuide() {
        start();
        assertEquals(0, adapter().getCount());
        // With nothing listed, the guide and the grid swap visibility.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainactivity_layout_guide_ly).getVisibility());
        assertEquals(View.INVISIBLE, grid().getVisibility());
    }

    @Test
    public void tapOpensThePictureAndSettingsOpensSettings() throws Exception {
        picture("2024-03-01", false, Color.BLUE);
        picture("2024-03-01", false, Color.BLUE);
        picture("2024-05-20", false, Color.BLUE);
        start();
        // Header 2024-05-20, its filler, picture 0, filler; header 2024-03-01, filler, pictures 1, 2.
        tap(6);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is the picture's gallery index 1, not the tapped grid position 6.
        assertEquals(1, intent.getIntExtra("INDEX", -1));

        click(R.id.mainactivity_layout_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addWithoutAConnectedPadShowsTheConnectDialog() {
        start();
        // With no pad connected, the add button shows the connect dialog and opens no screen.
        click(R.id.mainactivity_layout_addPage);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.new_before_connect)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void editModeTogglesSelectionAndExportsPng() throws Exception {
        PictureBean a = picture("2024-03-01", false, Color.BLUE);
        PictureBean b = picture("2024-03-01", false, Color.RED);
        start();
        click(R.id.mainactivity_layout_edit);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainactivity_layout_bottomBar).getVisibility());
        // b is newer, so it is item 0 at grid position 2, and a is item 1 at position 3; tapping
        // position 3 twice selects a and then clears it, leaving only b selected.
        tap(2);
        tap(3);
        tap(3);
        assertTrue(((PictureBean) adapter().getItem(0)).isSelected());
        assertFalse(((PictureBean) adapter().getItem(1)).isSelected());
        List<Boolean> marks = new ArrayList<>();
        // Reads the check boxes of the visible grid cells in order; header and filler cells have
        // none visible, so the list follows the items.
        for (int i = 0; i < grid().getChildCount(); i++) {
            CheckBox mark = (CheckBox) grid().getChildAt(i).findViewById(R.id.wallpaper_item_content_checkBox);
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                marks.add(mark.isChecked());
            }
        }
        assertEquals(java.util.Arrays.asList(true, false), marks);
        // Taps in edit mode select a picture instead of opening the picture screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.mainactivity_layout_bottomBar_export);
        ShadowDialog.getLatestDialog().findViewById(R.id.export_dialog_layout_png).performClick();
        // Only the selected picture b is exported, under its own file name in the external files
        // directory.
        File exported = new File(app.getExternalFilesDir(null), b.getPictureName());
        // The export ends by starting an intent with action EXPORT; the test waits for that intent
        // rather than for the file.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(exported.exists());
        assertFalse(new File(app.getExternalFilesDir(null), a.getPictureName()).exists());
        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals("EXPORT", export.getAction());
        // Handing that intent back to the screen is what shows the success toast.
        controller.newIntent(export);
        assertEquals(activity.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportAsPdfWritesOnePageForEachSelectedPicture() throws Exception {
        // Both pictures are selected, so one PDF with two pages is expected.
        picture("2024-03-01", false, Color.BLUE);
        picture("2024-03-01", false, Color.RED);
        start();
        click(R.id.mainactivity_layout_edit);
        tap(2);
        tap(3);
        click(R.id.mainactivity_layout_bottomBar_export);
        ShadowDialog.getLatestDialog().findViewById(R.id.export_dialog_layout_pdf).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        File[] exported = app.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, exported.length);
        Set<Integer> inks = new HashSet<>();
        try (PDDocument pdf = Loader.loadPDF(exported[0])) {
            assertEquals(2, pdf.getNumberOfPages());
            for (PDPage page : pdf.getPages()) {
                // Each page's media box equals the 216 x 302 bitmap size.
                assertEquals(216, page.getMediaBox().getWidth(), 0);
                assertEquals(302, page.getMediaBox().getHeight(), 0);
                List<COSName> names = new ArrayList<>();
                page.getResources().getXObjectNames().forEach(names::add);
                assertEquals(1, names.size());
                BufferedImage image = ((PDImageXObject) page.getResources().getXObject(names.get(0))).getImage();
                // At (10, 290) the source bitmap has no ink, and the page image reads white there;
                // the mask drops alpha before comparing.
                assertEquals(0xFFFFFF, image.getRGB(10, 290) & 0xFFFFFF);
                inks.add(image.getRGB(108, 150) & 0xFFFFFF);    // the middle of the picture's line
            }
        }
        // A set is used, so the two pages may come in either order.
        assertEquals(new HashSet<>(Arrays.asList(0x0000FF, 0xFF0000)), inks);
    }

    @Test
    public void deleteAfterItsDialogMarksThePicturesDeleted() throws Exception {
        PictureBean a = picture("2024-03-01", false, Color.BLUE);
        PictureBean b = picture("2024-03-01", false, Color.RED);
        start();
        click(R.id.mainactivity_layout_edit);
        // a is the older picture, item 1 at grid position 3, so only a is selected.
        tap(3);
        click(R.id.mainactivity_layout_bottomBar_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_layout_delete).performClick();
        idleUntil(() -> adapter().getCount() == 1);
        // Deleting marks the row with isDelete rather than removing it, and the screen leaves edit
        // mode afterwards.
        assertTrue(db.findById(PictureBean.class, a.getId()).isDelete());
        assertFalse(db.findById(PictureBean.class, b.getId()).isDelete());
        assertEquals(b.getId(), ((PictureBean) adapter().getItem(0)).getId());
        assertFalse(adapter().isEditMode());
    }

    @Test
    public void combineJoinsTheSelectedPicturesIntoOne() throws Exception {
        // start() comes first because syncedPage() relies on the screen having sized the pad.
        start();
        PictureBean top = syncedPage(200);
        PictureBean bottom = syncedPage(1200);
        syncedPage(700);
        // Once this event is posted, the gallery lists the three pages, which the taps below rely
        // on.
        EventBus.getDefault().post(new SplitDoneEvent());
        click(R.id.mainactivity_layout_edit);
        // Newest first: the pages at 700, 1200, 200.
        tap(3);
        // Positions 3 and 4 are items 1 and 2, the pages at 1200 and 200, so bottom and top are
        // selected.
        tap(4);
        click(R.id.mainactivity_layout_bottomBar_combine);
        // The merge dialog's confirm button carries the id merge_dialog_layout_delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.merge_dialog_layout_delete).performClick();
        idleUntil(() -> adapter().getCount() == 2);
        // The test does not fix which picture survives: exactly one of the two is marked deleted,
        // and their lines add up to the two strokes.
        assertEquals(2, db.findById(PictureBean.class, bottom.getId()).getLines(db).size()
                + db.findById(PictureBean.class, top.getId()).getLines(db).size());
        assertTrue(db.findById(PictureBean.class, top.getId()).isDelete()
                != db.findById(PictureBean.class, bottom.getId()).isDelete());
        assertFalse(adapter().isEditMode());
    }

    @Test
    public void combiningMoreThanNineShowsTheHint() throws Exception {
        List<PictureBean> pictures = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            pictures.add(picture("2024-03-01", false, Color.BLUE));
        }
        start();
        click(R.id.mainactivity_layout_edit);
        for (int i = 0; i < 10; i++) {
            // There is only one day, so after the header at 0 and the filler at 1, the items sit
            // at positions 2 to 11.
            tap(2 + i);
        }
        click(R.id.mainactivity_layout_bottomBar_combine);
        ShadowDialog.getLatestDialog().findViewById(R.id.merge_dialog_layout_delete).performClick();
        idle();
        // Ten selected pictures get the hebingHint dialog instead of a merge: nothing is marked
        // deleted and all ten stay listed.
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.hebingHint)));
        for (PictureBean picture : pictures) {
            assertFalse(db.findById(PictureBean.class, picture.getId()).isDelete());
        }
        assertEquals(10, adapter().getCount());
    }

    @Test
    public void afterADatabaseUpgradeOldPngsAreCroppedToThePad() throws Exception {
        PictureBean old = picture("2024-03-01", false, Color.BLUE);
        // A 1000 x 1400 red bitmap replaces the picture's PNG, to be cropped down to the pad size.
        Bitmap big = Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        File png = new File(app.getFilesDir(), old.getPictureName());
        BitmapFileUtil.saveBitmap(big, png.getPath());
        // With the upgrade flag set, the screen processes the stored PNGs on start and clears the
        // flag when done, which the test waits for.
        DigitizerApplication.setDbUpgraded(true);
        start();
        idleUntil(() -> !DigitizerApplication.isDbUpgraded());
        Bitmap cropped = BitmapFileUtil.readBitmap(png.getPath());
        assertNotNull(cropped);
        assertEquals(DisplayUtil.getPadWidth(), cropped.getWidth());
        assertEquals(DisplayUtil.getPadHeight(), cropped.getHeight());
        // The pixel at (0, 0) is still red, so the file was cropped from the old image and not
        // replaced by a blank one.
        assertEquals(Color.RED, cropped.getPixel(0, 0));
    }
}
