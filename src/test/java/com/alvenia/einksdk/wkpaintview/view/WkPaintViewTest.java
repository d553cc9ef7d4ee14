/*
 * Robolectric tests of WkPaintView and its stroke types at a 200 by 120 size, with a handwriting
 * pen set up the same way for every view. Pad input goes through onBluetoothDeviceDataReceived as
 * single-pointer MotionEvents; screen input goes through onTouchEvent with multi-pointer events
 * built by touch. Results are checked on pixels of getCanvasBitmap or of a drawn copy, on files
 * written by saveBitmap, saveSvg and rectSelect, and on the stored paths a PathManager loads back.
 * SerPath's text form and SelectorView's touch callback are checked on their own.
 */
package com.alvenia.einksdk.wkpaintview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.alvenia.digitizer.ui.Screens;
import com.alvenia.einksdk.wkpaintview.interfaces.ToolInterface;
import com.alvenia.einksdk.wkpaintview.pen.PenProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The drawing view fed as the pad feeds it: pen points turned into MotionEvents and handed to
 * onBluetoothDeviceDataReceived, with the handwriting pen (type 8); and touched, through
 * onTouchEvent, as on a phone's screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WkPaintViewTest {

    /**
     * Also the selection rectangle and the size the SVG header must report.
     */
    private static final int W = 200, H = 120;

    /**
     * Each view is laid out at W by H so pixel reads up to (199, 119) fall inside its bitmap.
     */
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
        // Pressure 0.8, size 1, meta state 0, precision 1 by 1, device 0, edge flags 0; the down
        // time stays 1000 for the whole stroke.
        view.onBluetoothDeviceDataReceived(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0.8f, 1, 0, 1, 1, 0, 0));
        for (float x = x0 + 10; x < x1; x += 10) {
            // Event time steps 8 ms per move; for 20 to 180 that is 15 moves at 30 to 170, then
            // the up at 180.
            view.onBluetoothDeviceDataReceived(MotionEvent.obtain(1000, t += 8, MotionEvent.ACTION_MOVE, x, y, 0.8f, 1, 0, 1, 1, 0, 0));
        }
        view.onBluetoothDeviceDataReceived(MotionEvent.obtain(1000, t + 8, MotionEvent.ACTION_UP, x1, y, 0.8f, 1, 0, 1, 1, 0, 0));
    }

    /** One event at time t with pointers {id, toolType, x, y}, in this order. */
    private static MotionEvent touch(long t, int action, int buttons, float[]... pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            properties[i].toolType = (int) pointers[i][1];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][2];
            coords[i].y = pointers[i][3];
            coords[i].pressure = 0.8f;
        }
        // Every pointer has pressure 0.8; buttons becomes the event's button state and the source
        // and flags are 0.
        return MotionEvent.obtain(1000, t, action, pointers.length, properties, coords, 0, buttons, 1, 1, 0, 0, 0, 0);
    }

    /** A touch stroke at height y from x 20 to 180 by pen {id, toolType}, after the still pointers. */
    private static void touchStroke(View view, float y, float[] pen, float[]... still) {
        // 17 events at x 20 to 180; the action is plain DOWN, MOVE or UP even with several
        // pointers, and the pen is always the last pointer.
        for (int x = 20; x <= 180; x += 10) {
            // copyOf grows the array by one empty slot, filled with the moving pen.
            float[][] pointers = Arrays.copyOf(still, still.length + 1);
            pointers[still.length] = new float[]{pen[0], pen[1], x, y};
            int action = x == 20 ? MotionEvent.ACTION_DOWN : x == 180 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(touch(1000 + x, action, 0, pointers));
        }
    }

    /**
     * True only when every pixel's alpha is 0.
     */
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
        // Forcing alpha to 0xFF compares the colour alone; the next line checks the ink is close
        // to opaque.
        assertEquals(Color.BLUE, ink.getPixel(100, 60) | 0xFF000000);
        assertTrue(Color.alpha(ink.getPixel(100, 60)) > 200);
        // 40 px above and below the line stay clear, so the stroke is thinner than that.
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
        // The loaded image matches the saved one on the stroke and stays transparent off it.
        assertEquals(view.getCanvasBitmap().getPixel(100, 60), restored.getCanvasBitmap().getPixel(100, 60));
        assertEquals(0, Color.alpha(restored.getCanvasBitmap().getPixel(100, 20)));
    }

    @Test
    public void strokeStoreSurvivesSerialisation() throws Exception {
        WkPaintView view = newView();
        view.setPenColor(Color.RED);
        stroke(view, 20, 180, 30);
        stroke(view, 20, 180, 90);
        // The whole view is selected and the returned bytes are written as the file PathManager
        // reads.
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
        // The stored settings keep pen type 8 and the colour set before drawing.
        assertEquals(8, second.getSettings().getType());
        assertEquals(Color.RED, second.getSettings().getColor());

        WkPaintView other = newView();
        other.setPathInfo(loaded);
        assertNotEquals(0, Color.alpha(other.getCanvasBitmap().getPixel(100, 90)));
        // Redrawn from the stored paths, y 90 has ink and y 60, between the two strokes, has none.
        assertEquals(0, Color.alpha(other.getCanvasBitmap().getPixel(100, 60)));
    }

    @Test
    public void touchStrokesDrawWithThePickedPointer() {
        // A resting finger (id 0) comes first and the stylus (id 2) is the second pointer.
        WkPaintView view = newView();
        // The finger stays at (10, 100) in every event, and only the stylus path gets ink.
        touchStroke(view, 60, new float[]{2, MotionEvent.TOOL_TYPE_STYLUS}, new float[]{0, MotionEvent.TOOL_TYPE_FINGER, 10, 100});
        assertNotEquals(0, Color.alpha(view.getCanvasBitmap().getPixel(100, 60)));
        assertEquals(0, Color.alpha(view.getCanvasBitmap().getPixel(10, 100)));
        view.setEraserMode(true);
        // The same stylus path in eraser mode removes everything drawn.
        touchStroke(view, 60, new float[]{2, MotionEvent.TOOL_TYPE_STYLUS}, new float[]{0, MotionEvent.TOOL_TYPE_FINGER, 10, 100});
        assertTrue(blank(view.getCanvasBitmap()));

        WkPaintView finger = newView();
        // With the pen mode set to finger, a lone finger pointer draws.
        finger.setPenMode(MotionEvent.TOOL_TYPE_FINGER);
        touchStroke(finger, 60, new float[]{0, MotionEvent.TOOL_TYPE_FINGER});
        assertNotEquals(0, Color.alpha(finger.getCanvasBitmap().getPixel(100, 60)));
    }

    @Test
    public void stretchSelectionShowsAtItsSizeBeforeTheFirstMove() {
        WkPaintView view = newView();
        view.setPenColor(Color.BLUE);
        stroke(view, 20, 180, 60);
        view.rectSelect(0, 0, W, H, 3);
        view.onTouchEvent(touch(2000, MotionEvent.ACTION_DOWN, 0, new float[]{0, MotionEvent.TOOL_TYPE_STYLUS, 100, 60}));

        Bitmap shown = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Drawn through draw, the selected ink is still fully opaque blue at its place right after
        // the down.
        assertEquals(Color.BLUE, shown.getPixel(100, 60));
    }

    @Test
    public void texturedPenRedrawsAfterItsStroke() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
        PenProp pencil = new PenProp();
        pencil.setType(9);
        // A type 9 pen from createNewPen draws on one canvas, then redraws the same points through
        // an identity Matrix onto a separate bitmap.
        ToolInterface pen = newView().createNewPen(pencil);
        pen.touchDown(canvas, 20, 60, 0.8f);
        pen.touchMove(canvas, 100, 60, 0.8f);
        pen.touchUp(canvas, 180, 60, 0.8f);

        Bitmap redrawn = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        pen.redraw(new Canvas(redrawn), new SerPath(new ArrayList<>(Arrays.asList(new SerPoint(20, 60, 0.8f),
                new SerPoint(100, 60, 0.8f), new SerPoint(180, 60, 0.8f)))), new Matrix());
        assertFalse(blank(redrawn));
    }

    @Test
    public void quadTextFollowsTheDrawnCurve() {
        SerPath path = new SerPath(new ArrayList<>(Arrays.asList(new SerPoint(0, 0), new SerPoint(10, 0),
                new SerPoint(20, 10), new SerPoint(30, 10))));
        // Four points give an M at the first, Q pieces with controls (0,0) and (10,0) ending at
        // midpoints (5,0) and (15,5), then an L to the last point; an empty path gives an empty
        // string.
        assertEquals("M0.0,0.0 Q0.0,0.0,5.0,0.0,Q10.0,0.0,15.0,5.0,L30.0,10.0", path.toString());
        assertEquals("", new SerPath().toString());
    }

    @Test
    public void saveSvgWritesTheStrokes() throws Exception {
        WkPaintView view = newView();
        view.setPenColor(Color.BLUE);
        stroke(view, 20, 180, 60);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.svg");
        view.saveSvg(file.getPath());

        String svg = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Width and height come from the view's 200 by 120 size, and the fill is the pen's blue as
        // #0000FF.
        assertTrue(svg.startsWith("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"120\">"));
        assertTrue(svg.contains("<path fill=\"#0000FF\" d=\"M"));
    }

    @Test
    public void selectorAtAnOffsetReportsItsOwnPoints() {
        SelectorView selector = new SelectorView(RuntimeEnvironment.getApplication(), null, 4);
        // Laid out at an offset of (50, 40) with size 200 by 120.
        selector.layout(50, 40, 250, 160);
        float[] down = new float[2];
        selector.setOnSelectorTouchCallBack(new SelectorView.OnOzSelectorTouchCallBack() {
            public void onTouchDown(float x, float y) { down[0] = x; down[1] = y; }
            public void onTouchUp(float x, float y) { }
            public void onTouchMove(float x, float y) { }
        });
        // Button state 2 is the secondary button; the callback must receive (10, 10) unchanged by
        // the layout offset.
        selector.onTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 2, new float[]{0, MotionEvent.TOOL_TYPE_STYLUS, 10, 10}));
        assertEquals(10f, down[0], 0);
        assertEquals(10f, down[1], 0);
    }
}
