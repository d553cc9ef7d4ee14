/*
 * Pairs one page synced from the pad with the callback that receives the picture saved from it;
 * both are set once and only read.
 */
package com.alvenia.digitizer.event;

import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.util.ImageEncoder;

/**
 * A page synced from the pad, to save as a new picture.
 */
public class SavePageEvent {
    private ImageEncoder.Page page;
    /**
     * Receives the new PictureBean once the page is saved.
     */
    private ResultCallback<PictureBean> listener;

    public SavePageEvent(ImageEncoder.Page page, ResultCallback<PictureBean> listener) {
        this.page = page;
        this.listener = listener;
    }

    public ImageEncoder.Page getPage() {
        return page;
    }

    public ResultCallback<PictureBean> getListener() {
        return listener;
    }
}
