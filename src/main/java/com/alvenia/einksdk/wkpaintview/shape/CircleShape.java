/*
 * Draws a circle whose diameter is the segment between the Shapable's first and last points.
 */
package com.alvenia.einksdk.wkpaintview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;

/**
 * This class handles drawing and storing a circle.
 */
public class CircleShape extends BaseShape {


    public CircleShape(Shapable shapable) {
        super(shapable);
    }


    @Override
    public void draw(Canvas canvas, Paint paint) {

        // Returning before super.draw leaves the endpoint fields at their previous values.
        if ((canvas == null) || (paint == null)) {
            return;
        }

        super.draw(canvas, paint);
        // The center is the midpoint and the radius is half the endpoint distance; for example,
        // (0,0) to (6,8) gives center (3,4) and radius 5.
        canvas.drawCircle((startX + endX) / 2, (startY + endY) / 2,
                (float) Math.sqrt(Math.pow(startX - endX, 2)
                        + Math.pow((startY - endY), 2)) / 2, paint);

    }

    @Override
    public String toString() {
        return " circle";
    }
}
