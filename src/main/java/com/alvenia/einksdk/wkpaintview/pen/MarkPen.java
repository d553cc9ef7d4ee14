/*
 * Pressure pen that stamps a mark-shaped texture from a fixed asset, with dabs packed 2 units
 * apart and a low starting alpha.
 */
package com.alvenia.einksdk.wkpaintview.pen;

import android.content.Context;

public class MarkPen extends PressurePen {


    public MarkPen(Context context, PenProp penProp) {
        super(context, penProp);
        initSpacing();
    }

    /**
     * Runs after super(), so it replaces the base spacing of 1.5. Alpha 60 holds in dabPaint only
     * until the first dab sets its own alpha.
     */
    private void initSpacing() {
        setSpacing(2.0f);
        setPenAlpha(60);
    }


    @Override
    public void setFilterBitmapRes(int bitmapRes) {
    }

    @Override
    public void setFilterBitmapRes(String bitmapRes) {
        penBitmapRes = "/assets/texshape_mark.png";
    }
}
