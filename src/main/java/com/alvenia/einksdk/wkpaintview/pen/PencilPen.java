/*
 * Pressure pen that stamps a pencil texture, spaced 3 units apart; PressurePen also gives each
 * pencil dab a position-based rotation.
 */
package com.alvenia.einksdk.wkpaintview.pen;

import android.content.Context;

public class PencilPen extends PressurePen {


    public PencilPen(Context context, PenProp penProp) {
        super(context, penProp);
        initSpacing();
    }

    /**
     * Runs after super(), so it replaces the base spacing of 1.5. Alpha 200 holds in dabPaint only
     * until the first dab sets its own alpha.
     */
    private void initSpacing() {
        setSpacing(3.0f);
        setPenAlpha(200);
    }


    @Override
    public void setFilterBitmapRes(int bitmapRes) {
    }

    @Override
    public void setFilterBitmapRes(String bitmapRes) {
        penBitmapRes = "/assets/brush_pencil.png";
    }
}
