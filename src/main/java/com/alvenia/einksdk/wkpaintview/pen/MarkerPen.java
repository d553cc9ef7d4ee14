package com.alvenia.einksdk.wkpaintview.pen;

import android.graphics.Paint;

/**
 * Pen type 2: an opaque stroke with flat ends; the view draws it into the bitmap while it moves.
 */
public class MarkerPen extends BasePen {
    public MarkerPen(PenProp penProp) {
        super(penProp);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }
}
