package com.alvenia.einksdk.wkpaintview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.alvenia.digitizer.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The drawing view fed as the pad feeds it: pen points turned into MotionEvents and handed to
 * onBluetoothDeviceDataReceived, with the handwriting pen (type 8).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WkPaintViewTest {

    private static final int W = 200, H = 120;

    private WkPaintView newView() {
        WkPaintView view = new WkPaintView(RuntimeEnvironment.getApplication());
        view.setPenSize(7);
        view.setPenMaxSize(4F);
        view.setPenMinSize(0.5F);
        view.setPenType(8);
        view.setPressureOptimize(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        return view;
    }

    /** A horizontal stroke at height y from x0 to x1: down, a move every 10 px, up. */
    private void stroke(WkPaintView view, float x0, float x1, float y) {
        long t = 1000;
        view.onBluetoothDeviceDataReceived(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0.8f, 1, 0, 1, 1, 0, 0));
        for (float x = x0 + 10; x < x1; x += 10) {
            view.onBluetoothDeviceDataReceived(MotionEvent.obtain(1000, t += 8, MotionEvent.ACTION_MOVE, x, y, 0.8f, 1, 0, 1, 1, 0, 0));
        }
        view.onBluetoothDeviceDataReceived(MotionEvent.obtain(1000, t + 8, MotionEvent.ACTION_UP, x1, y, 0.8f, 1, 0, 1, 1, 0, 0));
    }

    private static boolean blank(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void penStrokeLeavesInkWhereItWasDrawn() throws Exception {
        WkPaintView view = newView();
        view.setPenColor(Color.BLUE);
        stroke(view, 20, 180, 60);

        Bitmap ink = view.getCanvasBitmap();
        assertEquals(Color.BLUE, ink.getPixel(100, 60) | 0xFF000000);
        assertTrue(Color.alpha(ink.getPixel(100, 60)) > 200);
        assertEquals(0, Color.alpha(ink.getPixel(100, 20)));
        assertEquals(0, Color.alpha(ink.getPixel(100, 100)));

        Screens.savePng(view, "target/wkpaintview-stroke.png");
    }

    @Test
    public void clearAllEmptiesTheBitmap() {
        WkPaintView view = newView();
        stroke(view, 20, 180, 60);
        assertFalse(blank(view.getCanvasBitmap()));
        view.clearAll();
        assertTrue(blank(view.getCanvasBitmap()));
    }

    @Test
    public void savedBitmapLoadsBackIntoAnotherView() {
        WkPaintView view = newView();
        stroke(view, 20, 180, 60);
        String file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pages/page.png").getPath();
        view.saveBitmap(file);

        WkPaintView restored = newView();
        restored.loadBitmap(file);
        assertEquals(view.getCanvasBitmap().getPixel(100, 60), restored.getCanvasBitmap().getPixel(100, 60));
        assertEquals(0, Color.alpha(restored.getCanvasBitmap().getPixel(100, 20)));
    }

    @Test
    public void strokeStoreSurvivesSerialisation() throws Exception {
        WkPaintView view = newView();
        view.setPenColor(Color.RED);
        stroke(view, 20, 180, 30);
        stroke(view, 20, 180, 90);
        byte[] bytes = view.rectSelect(0, 0, W, H, 4, true);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "strokes.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }

        PathManager loaded = new PathManager();
        loaded.load(file.getPath());
        assertEquals(2, loaded.getPathCount());
        SerPath second = loaded.getPaths().get(1);
        assertEquals(20f, second.points.get(0).x, 0);
        assertEquals(90f, second.points.get(0).y, 0);
        assertEquals(180f, second.points.get(second.points.size() - 1).x, 0);
        assertEquals(8, second.getSettings().getType());
        assertEquals(Color.RED, second.getSettings().getColor());

        WkPaintView other = newView();
        other.setPathInfo(loaded);
        assertNotEquals(0, Color.alpha(other.getCanvasBitmap().getPixel(100, 90)));
        assertEquals(0, Color.alpha(other.getCanvasBitmap().getPixel(100, 60)));
    }
}
