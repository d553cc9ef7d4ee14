package com.alvenia.einksdk.wkpaintview.pen;

/**
 * Pen type 4: a translucent stroke; the view draws it into the bitmap while it moves.
 */
public class HighlighterPen extends BasePen {
    public HighlighterPen(PenProp penProp) {
        super(penProp);
        paint.setAlpha(80);
    }
}
