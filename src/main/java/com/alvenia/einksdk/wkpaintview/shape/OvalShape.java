/*
 * Draws an oval inscribed in the box spanned by the first and last points, which toRect orders so
 * any drag direction works.
 */
package com.alvenia.einksdk.wkpaintview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alvenia.einksdk.wkpaintview.interfaces.Shapable;

public class OvalShape extends BaseShape {
    public OvalShape(Shapable shapable) {
        super(shapable);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        super.draw(canvas, paint);
        canvas.drawOval(toRect(startX, startY, endX, endY), paint);
    }

    @Override
    public String toString() {
        return " oval";
    }
}
