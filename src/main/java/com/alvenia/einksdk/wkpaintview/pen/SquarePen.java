package com.alvenia.einksdk.wkpaintview.pen;

import android.graphics.Paint;

/**
 * Pen type 7: a stroke with square ends and sharp corners.
 */
public class SquarePen extends BasePen {
    public SquarePen(PenProp penProp) {
        super(penProp);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.MITER);
    }
}
