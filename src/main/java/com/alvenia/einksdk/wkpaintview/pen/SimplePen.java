package com.alvenia.einksdk.wkpaintview.pen;

/**
 * Pen type 1: a solid stroke in the pen colour. Every shape other than the curve is drawn with it.
 */
public class SimplePen extends BasePen {
    public SimplePen(PenProp penProp) {
        super(penProp);
    }
}
