/*
 * Carries a split request: the picture, a preview bitmap of its lines before the cut, the cut
 * position, and the callback for the resulting picture. All four are set once and read through
 * getters.
 */
package com.alvenia.digitizer.event;

import android.graphics.Bitmap;

import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.entity.local.PictureBean;

/**
 * Split the picture at line splitIndex: page is the PNG of the lines before it (the preview).
 */
public class SplitRequestEvent {
    private PictureBean picture;
    private Bitmap page;
    private int splitIndex;
    private ResultCallback<PictureBean> listener;

    public SplitRequestEvent(PictureBean picture, Bitmap page, int splitIndex, ResultCallback<PictureBean> listener) {
        this.picture = picture;
        this.page = page;
        this.splitIndex = splitIndex;
        this.listener = listener;
    }

    public PictureBean getPicture() {
        return picture;
    }

    public Bitmap getPage() {
        return page;
    }

    public int getSplitIndex() {
        return splitIndex;
    }

    public ResultCallback<PictureBean> getListener() {
        return listener;
    }
}
