package com.alvenia.einksdk.wkpaintview.pen;

import android.graphics.BlurMaskFilter;

/**
 * Pen type 6: a stroke with edges blurred by the pen size.
 */
public class BlurPen extends BasePen {
    public BlurPen(PenProp penProp) {
        super(penProp);
        paint.setMaskFilter(new BlurMaskFilter(penProp.getSize(), BlurMaskFilter.Blur.NORMAL));
    }
}
