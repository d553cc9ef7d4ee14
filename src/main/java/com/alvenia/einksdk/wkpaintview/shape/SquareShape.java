/*
 * Draws a square anchored at the first point, with a side equal to the horizontal distance to the
 * last point; the vertical drag only decides whether it extends up or down.
 */
package com.alvenia.einksdk.wkpaintview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;

public class SquareShape extends BaseShape {

    public SquareShape(Shapable shapable) {
        super(shapable);

    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        super.draw(canvas, paint);
        // For example, start (10,10) and end (16,30) give rect 10,10,16,16, while end (4,2) gives
        // 4,4,10,10. Equal Y values take the upward branch.
        if (endY > startY) {
            if (endX > startX) {
                canvas.drawRect(startX, startY, endX, endX - startX + startY, paint);
            } else {
                canvas.drawRect(endX, startY, startX, startX - endX + startY, paint);
            }
        } else {
            if (endX > startX) {
                canvas.drawRect(startX, startY - (endX - startX), endX, startY, paint);
            } else {
                canvas.drawRect(endX, startY - (startX - endX), startX, startY, paint);
            }
        }
    }

    @Override
    public String toString() {
        return "Square";
    }
}
