/*
 * Previews a scale while dragging. Touch-down draws the layer's tools onto its bitmap, and each
 * move turns the drag distance from the touch-down point into horizontal and vertical factors.
 * onDraw paints the bitmap scaled by them about the layer's center. Touch-up clears the tools and
 * recycles the bitmap.
 */
package com.alvenia.einksdk.wkpaintview.view;

import android.graphics.Canvas;

import com.alvenia.einksdk.wkpaintview.interfaces.ToolInterface;

public class ScaleViewLayer extends ViewLayer {
    private String layerName = "ScaleViewLayer";
    /**
     * Both factors stay 1 until the first move, so drawing before then shows the bitmap at its
     * own size.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    public ScaleViewLayer(float left, float top, int layerWidth, int layerHeight, int canvasWidth, int canvasHeight) {
        super(left, top, layerWidth, layerHeight, canvasWidth, canvasHeight);
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    @Override
    public void onTouchDown(float x, float y) {
        lastPoint = new SerPoint(x, y);

        drawTools();
    }

    @Override
    public void onTouchMove(float x, float y) {

        // Each 100 pixels of drag adds one to the factor: 50 right gives 1.5, 100 left gives 0,
        // and 150 left gives -0.5, which the next line turns into 0.5.
        scaleX = ((x - lastPoint.x) + 100) / 100;

        scaleX = Math.abs(scaleX);
        scaleY = ((y - lastPoint.y) + 100) / 100;

        scaleY = Math.abs(scaleY);
    }

    @Override
    public void onTouchUp(float x, float y) {
        finalize();
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.save();
        // The scale is anchored at the layer's center, so that point stays fixed while the rest
        // grows or shrinks.
        canvas.scale(scaleX, scaleY, centerPoint.x, centerPoint.y);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
    }

    public void drawTools(){
        for (ToolInterface tool : tools) {
            drawToolWithOffset(tool);
        }
    }
    @Override
    public void finalize(){
        tools = null;
        super.recycleBitmap();
    }
}
