package com.alvenia.digitizer.util;

import android.content.Context;
import android.view.View;

import com.alvenia.digitizer.Base.Constant;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import common.lib.android.util.tools.PreferenceUtil;

/**
 * Sets a drawing view up for the pad's handwriting.
 */
public class ViewHelper {

    /**
     * The pressure pen (type 8), as wide as the log screen's handwriting settings (1.0 to 4.5 px
     * while none is stored). A view not laid out yet is laid out at the pad size, so that it has
     * a canvas to draw on off screen.
     */
    public static void configure(WkPaintView view) {
        view.setPenSize(7);
        Context context = view.getContext();
        view.setPenMaxSize(PreferenceUtil.getFloat(context, Constant.MAX_HANDWRITING, 4.5F));
        view.setPenMinSize(PreferenceUtil.getFloat(context, Constant.MIN_HANDWRITING, 1.0F));
        view.setPenType(8);
        view.setPressureOptimize(true);
        int width = DisplayUtil.getPadWidth();
        int height = DisplayUtil.getPadHeight();
        if (view.getWidth() == 0 && width > 0 && height > 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
    }
}
