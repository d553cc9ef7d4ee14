package com.alvenia.einksdk.wkpaintview.pen;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Pen type 5: clears the pixels it passes over.
 */
public class EraserPen extends BasePen {
    public EraserPen(PenProp penProp) {
        super(penProp);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
}
