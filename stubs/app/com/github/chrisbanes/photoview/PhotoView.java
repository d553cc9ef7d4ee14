/*
 * Stand-in for the PhotoView library, which no registry serves: the app only shows a bitmap in
 * it, which a plain ImageView does.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
