package com.alvenia.einksdk.wkpaintview.pen;

/**
 * Pen type 3: a marker at half alpha.
 */
public class MarkerPen2 extends BasePen {
    public MarkerPen2(PenProp penProp) {
        super(penProp);
        paint.setAlpha(128);
    }
}
