package com.alvenia.digitizer.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.entity.local.UploadRecord;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.ReceivedBytesEvent;
import com.alvenia.digitizer.service.BluetoothService;
import com.alvenia.digitizer.service.CanvasService;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.WallpaperUtil;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import common.lib.android.util.tools.PreferenceUtil;

import host.Services;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xutils.DbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Live writing: the pad's lines reach RealTimeActivity through BluetoothService's listener, as on
 * a phone with both services bound. Pad view 216 x 302 for the 1080 x 1510 touch panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealTimeActivityTest {
    private DigitizerApplication app;
    private DbManager db;
    private BluetoothService bluetooth;
    private final List<String> written = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = DigitizerApplication.getInstance();
        db = app.getDbManager();
        for (Class<?> table : new Class<?>[]{PictureBean.class, LineBean.class, PointBean.class, UploadRecord.class}) {
            db.delete(table);    // xUtils keeps one database for all tests of the run
        }
        PreferenceUtil.putInt(app, "SIGNATUREPAD_WIDTH", 216);
        PreferenceUtil.putInt(app, "SIGNATUREPAD_HEIGHT", 302);
        bluetooth = Services.bind(BluetoothService.class);
        Services.bind(CanvasService.class);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        Services.stopAll();
    }

    @Subscribe
    public void onWrite(BleWriteEvent event) {
        written.add(new String(event.getData()));
    }

    /** The pad notifies text; BluetoothService cuts it into lines for its listeners. */
    private void pad(String text) {
        bluetooth.onMessageEvent(new ReceivedBytesEvent(text.getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RealTimeActivity open() {
        RealTimeActivity activity = Robolectric.buildActivity(RealTimeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pad("MODE+OL=OK\r\n");
        return activity;
    }

    /** A stroke across the pad at y (touch-panel units) from x0 to x1, pressure 600. */
    private static String stroke(int y, int x0, int x1) {
        StringBuilder lines = new StringBuilder();
        for (int x = x0; x <= x1; x += 40) {
            lines.append(String.format("AI+%X,%X,%X\r\n", x, y, 600));
        }
        return lines.toString();
    }

    private static String penUp(int x, int y) {
        return String.format("AI+%X,%X,0\r\n", x, y);
    }

    private static void savePng(android.view.View view, String name) throws Exception {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void padStrokesAreDrawnSavedAsLinesAndBackSavesThePicture() throws Exception {
        RealTimeActivity activity = open();
        assertEquals(ConnectMode.OLMODE, app.getConnectMode());
        assertTrue(written.contains("AI+MODE=1\r\n"));
        WkPaintView paintView = activity.findViewById(R.id.realtimeactivity_layout_WkPaintView);
        assertEquals(View.VISIBLE, paintView.getVisibility());

        pad(stroke(500, 100, 900) + "AI+FFF,500,258\r\n");     // x beyond the pad's 1080: dropped
        assertEquals(0, db.selector(LineBean.class).count());
        pad(penUp(900, 500));
        await(() -> activity.lines.size() == 1);
        assertEquals(1, db.selector(LineBean.class).count());
        assertEquals(22, db.selector(LineBean.class).findFirst().getPoints(db).size());

        savePng(paintView, "live-writing.png");
        Bitmap shown = paintView.saveBitmap();
        assertTrue(Color.alpha(shown.getPixel(108, 100)) > 100);
        assertEquals(0, Color.alpha(shown.getPixel(108, 150)));

        activity.findViewById(R.id.realtimeactivity_layout_back).performClick();
        await(() -> db.selector(UploadRecord.class).count() == 1);
        assertTrue(activity.isFinishing());
        PictureBean picture = db.selector(PictureBean.class).findFirst();
        assertEquals(picture.getId(), db.selector(UploadRecord.class).findFirst().getPictureId());
        assertEquals(1, picture.getLines(db).size());
        Bitmap png = BitmapFileUtil.readBitmap(new File(app.getFilesDir(), picture.getPictureName()).getPath());
        assertTrue(Color.alpha(png.getPixel(108, 100)) > 100);
        assertTrue(written.contains("AI+MODE=0\r\n"));
    }

    @Test
    public void flipKeySavesThePageAndStartsTheNextOnAClearBoard() throws Exception {
        RealTimeActivity activity = open();
        TextView pageNumber = activity.findViewById(R.id.realtimeactivity_layout_smalltitle);
        assertTrue(pageNumber.getText().toString().endsWith("01"));
        pad(stroke(300, 100, 500) + penUp(500, 300));
        await(() -> activity.lines.size() == 1);

        pad("AI+FLIP\r\n");
        await(() -> db.selector(PictureBean.class).count() == 1);
        assertTrue(written.contains("FLIP=OK\r\n"));
        assertTrue(pageNumber.getText().toString().endsWith("02"));
        WkPaintView paintView = activity.findViewById(R.id.realtimeactivity_layout_WkPaintView);
        assertEquals(0, Color.alpha(paintView.saveBitmap().getPixel(60, 60)));

        pad(stroke(1000, 100, 500) + penUp(500, 1000));
        await(() -> activity.lines.size() == 1);
        activity.onBackPressed();
        await(activity::isFinishing);
        List<PictureBean> pictures = db.selector(PictureBean.class).orderBy("id").findAll();
        assertEquals(1, pictures.get(0).getLines(db).size());
        assertEquals(1, pictures.get(1).getLines(db).size());
        assertEquals(1000, pictures.get(1).getLines(db).get(0).getPoints(db).get(0).getY());
    }

    @Test
    public void wallpaperPanelSetsTheBoardsBackgroundAndThePictureKeepsIt() throws Exception {
        RealTimeActivity activity = open();
        activity.findViewById(R.id.real_handwriting_guide_icon).performClick();    // the first visit's guide
        activity.findViewById(R.id.realtimectivity_layout_bottomBar_wallpaper).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.realtimeactivity_layout_wallpaper_list_lt).getVisibility());
        RecyclerView list = activity.findViewById(R.id.realtimeactivity_layout_wallpaper_list);
        assertEquals(7, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        WkPaintView paintView = activity.findViewById(R.id.realtimeactivity_layout_WkPaintView);
        assertEquals(WallpaperUtil.WallpaperResources.wallpaperIds[3],
                shadowOf(paintView.getBackground()).getCreatedFromResId());
        savePng(activity.getWindow().getDecorView(), "live-wallpaper.png");

        pad(stroke(300, 100, 500) + penUp(500, 300));
        await(() -> activity.lines.size() == 1);
        activity.onBackPressed();
        await(activity::isFinishing);     // after the save's callback
        assertEquals(3, db.selector(PictureBean.class).findFirst().getWallpaperId());
    }
}
