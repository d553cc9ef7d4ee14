/*
 * A RelativeLayout whose size comes from stored values instead of its parent. Its width is the
 * saved signature pad width, and its height keeps the aspect ratio of the device's touch panel.
 */
package com.alvenia.digitizer.ui.custom;

import common.lib.android.util.tools.PreferenceUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alvenia.digitizer.DigitizerApplication;

public class CustomRelativeLayout extends RelativeLayout {
    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int layoutWidth = PreferenceUtil.getInt(DigitizerApplication.getInstance(),
                "SIGNATUREPAD_WIDTH", 1080);
        // For example, a width of 1080 with a 2000x3000 panel gives 1080 / 2000 * 3000 = 1620. The
        // float result is truncated to an int.
        int layoutHeight = (int) (layoutWidth / (float) DigitizerApplication.getInstance().getDeviceTpWidth() * DigitizerApplication.getInstance().getDeviceTpHeight());
        setMeasuredDimension(layoutWidth, layoutHeight);
    }
}
