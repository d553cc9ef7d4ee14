/*
 * Draws an axis-aligned rectangle with the first and last points as opposite corners; toRect
 * orders them so any drag direction gives a valid box.
 */
package com.alvenia.einksdk.wkpaintview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;

public class RectangleShape extends BaseShape {

    public RectangleShape(Shapable shapable) {
        super(shapable);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        super.draw(canvas, paint);
        canvas.drawRect(toRect(startX, startY, endX, endY), paint);
    }

    @Override
    public String toString() {
        return "rectangle";
    }
}
