/*
 * Draws a straight segment from the Shapable's first point to its last with the caller's paint.
 */
package com.alvenia.einksdk.wkpaintview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;

/**
 * This class handles drawing and storing a straight line.
 *
 */
public class LineShape extends BaseShape {



    public LineShape(Shapable shapable) {
        super(shapable);

    }


    @Override
    public void draw(Canvas canvas, Paint paint) {

        // Must run first to load the start and end coordinates from the Shapable.
        super.draw(canvas, paint);
        canvas.drawLine(startX, startY, endX, endY, paint);

    }

    @Override
    public String toString() {
        return " line";
    }
}
