package com.alvenia.digitizer.util;

import android.view.View;

import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

/**
 * Sets a drawing view up for the pad's handwriting.
 */
public class ViewHelper {

    /**
     * The pressure pen (type 8, 0.5 to 4 px wide). A view not laid out yet is laid out at the pad
     * size, so that it has a canvas to draw on off screen.
     */
    public static void configure(WkPaintView view) {
        view.setPenSize(7);
        view.setPenMaxSize(4F);
        view.setPenMinSize(0.5F);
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
