/*
 * Abstract base for a drawing layer that owns an offscreen ARGB bitmap and its canvas, records its
 * center and top-left anchor, and holds a tool list with a pixel offset. Subclasses supply drawing
 * and the touch down, move and up handlers. drawToolWithOffset paints one tool into the layer's
 * bitmap after shifting its path by minus the offset, so a path at the offset lands at the
 * bitmap's origin. The shared paint strokes with a repeated arrow stamp.
 */
package com.alvenia.einksdk.wkpaintview.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;

import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;
import com.alvenia.einksdk.wkpaintview.interfaces.ToolInterface;
import com.alvenia.einksdk.wkpaintview.pen.BasePen;

import java.util.ArrayList;

public abstract class ViewLayer {
    private String layerName = "ViewLayer";

    private int bitmapWidth;
    private int bitmapHeight;
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected int width;
    protected int height;

    protected Canvas canvas;
    protected Bitmap bitmap;
    protected SerPoint centerPoint;
    protected SerPoint anchorPoint;
    protected SerPoint lastPoint;

    protected ArrayList<ToolInterface> tools;
    protected Paint paint;

    /**
     * The bitmap size is given separately from width and height. width/2 is integer division, so a
     * width of 101 puts the center 50 past left.
     */
    public ViewLayer(float left, float top, int width, int height, int bitmapWidth, int bitmapHeight) {
        this.width = width;
        this.height = height;

        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;

        this.centerPoint = new SerPoint(left + width/2, top + height/2);
        this.anchorPoint = new SerPoint(left, top);
        initCanvas(bitmapWidth, bitmapHeight);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(10f);
        // Stamps the 12-unit-wide arrow every 12 units from phase 0, so the arrows meet tip to
        // tail, and MORPH bends each one along curves.
        PathDashPathEffect pathDashPathEffect = new PathDashPathEffect(createDashPath(), 12f, 0f, PathDashPathEffect.Style.MORPH);
        paint.setPathEffect(pathDashPathEffect);
    }

    /**
     * Stores the list itself, not a copy.
     */
    public void setToolsWithOffset(ArrayList<ToolInterface> tools, int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.tools = tools;

    }


    @Override
    public abstract void finalize();

    protected void initCanvas(int w, int h) {
        canvas = new Canvas();
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
    }

    protected void recycleBitmap() {
        // Setting the field to null makes a second call do nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public SerPoint getCenterPoint() {
        return centerPoint;
    }

    public SerPoint getAnchorPoint() {
        return anchorPoint;
    }

    abstract public void onDraw(Canvas canvas);

    abstract public void onTouchDown(float x, float y);

    abstract public void onTouchMove(float x, float y);

    abstract public void onTouchUp(float x, float y);


    private static Path createDashPath() {
        Path path = new Path();

        // Arrow-shaped stamp repeated along the stroke
        path.moveTo(4, 0);
        path.lineTo(0, -4);
        path.lineTo(8, -4);
        path.lineTo(12, 0);
        path.lineTo(8, 4);
        path.lineTo(0, 4);

        return path;
    }
    protected void drawToolWithOffset(ToolInterface tool) {
        // The tool must implement Shapable and extend BasePen, or these casts throw
        // ClassCastException.
        Shapable shapable =  (Shapable)tool;
        Path path = shapable.getPath();
        // Shifts a copy so the tool's own path is not moved; the original is put back after
        // drawing.
        Path pathTmp = new Path(path);
        pathTmp.offset(-offsetX, -offsetY);
        shapable.setPath(pathTmp);
        BasePen pen = (BasePen)tool;
        int alpha = pen.paint.getAlpha();
        // Draws at full opacity whatever the paint's alpha is, then restores that alpha.
        pen.paint.setAlpha(255);
        tool.draw(canvas);
        pen.paint.setAlpha(alpha);
        shapable.setPath(path);
    }
}
