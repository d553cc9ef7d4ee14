/*
 * Pressure pen with no texture: penBitmapRes stays empty, so PressurePen draws circular dabs at
 * the default spacing of 1.5.
 */
package com.alvenia.einksdk.wkpaintview.pen;

import android.content.Context;

public class PlainPen extends PressurePen {
    public PlainPen(Context context, PenProp penProp) {
        super(context, penProp);
    }
}
