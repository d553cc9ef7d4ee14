/*
 * Previews a rotation while dragging. Touch-down draws the layer's tools and a center circle onto
 * its bitmap. Each move sets the angle between the touch and the center, measured from the
 * starting angle. onDraw paints that bitmap rotated about the center. Touch-up clears the tools
 * and recycles the bitmap through the parent.
 */
package com.alvenia.einksdk.wkpaintview.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alvenia.einksdk.wkpaintview.interfaces.ToolInterface;

public class RotateViewLayer extends ViewLayer {
    private String layerName = "RotateViewLayer";
    private double angle = 0D;
    private double startAngle = 0D;
    public RotateViewLayer(float left, float top, int layerWidth, int layerHeight, int canvasWidth, int canvasHeight) {
        super(left, top, layerWidth, layerHeight, canvasWidth, canvasHeight);
    }

    public double getAngle() {
        return angle;
    }

    @Override
    public void onTouchDown(float x, float y) {
        lastPoint = new SerPoint(x, y);
        startAngle = Math.toDegrees(Math.atan2(y-centerPoint.y, x-centerPoint.x));
        drawRotateLayer();
    }

    @Override
    public void onTouchMove(float x, float y) {
        // atan2 gives -180 to 180 degrees, so starting at 0 and moving to 90 gives 90. Crossing
        // the left side can give 350 instead of -10, which is the same rotation.
        angle = Math.toDegrees(Math.atan2(y-centerPoint.y, x-centerPoint.x));
        angle -= startAngle;
    }

    @Override
    public void onTouchUp(float x, float y) {
        finalize();
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.save();
        // Positive degrees turn the bitmap clockwise on screen about the layer's center.
        canvas.rotate((float)angle, centerPoint.x, centerPoint.y);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
    }

    public void drawRotateLayer(){

        for (ToolInterface tool : tools) {
            drawToolWithOffset(tool);
        }
        Paint circlePaint = new Paint(paint);
        circlePaint.setPathEffect(paint.getPathEffect());
        // The marker circle's radius is a twelfth of the layer width and uses the layer paint's
        // path effect.
        canvas.drawCircle(centerPoint.x, centerPoint.y, width / 12, circlePaint);
    }
    @Override
    public void finalize(){
        tools = null;
        super.recycleBitmap();
    }
}
