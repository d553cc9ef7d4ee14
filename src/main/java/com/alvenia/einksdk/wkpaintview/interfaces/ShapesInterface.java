package com.alvenia.einksdk.wkpaintview.interfaces;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A shape drawn from a Shapable's path or end points.
 */
public interface ShapesInterface {
    void draw(Canvas canvas, Paint paint);
}
