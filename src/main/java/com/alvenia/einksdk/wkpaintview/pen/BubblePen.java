/*
 * Pressure pen that stamps a bubble texture from a fixed asset, with dabs spaced 50 units apart,
 * scaled by the canvas x scale.
 */
package com.alvenia.einksdk.wkpaintview.pen;

import android.content.Context;

public class BubblePen extends PressurePen {
    public BubblePen(Context context, PenProp penProp) {
        super(context, penProp);
        initSpacing();
    }


    private void initSpacing() {
        setSpacing(50.0f);
    }

    @Override
    public void setFilterBitmapRes(int bitmapRes) {
    }

    /**
     * The PressurePen constructor calls this before loading the bitmap, and it ignores the
     * argument, so the texture is always this asset.
     */
    @Override
    public void setFilterBitmapRes(String bitmapRes) {
        penBitmapRes = "/assets/texcolor_bubble.png";
    }
}
