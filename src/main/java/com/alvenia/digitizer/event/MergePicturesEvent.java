/*
 * Holds the pictures, view and callback for a merge; they are read back through getters and never
 * changed after construction.
 */
package com.alvenia.digitizer.event;

import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.util.List;

/**
 * Pictures to join into the first of them, drawn on paintView; listener gets the joined picture.
 */
public class MergePicturesEvent {
    private List<PictureBean> pictures;
    private WkPaintView paintView;
    private ResultCallback<PictureBean> listener;

    /**
     * The list is stored by reference, so later changes the caller makes to it show through
     * getPictures.
     */
    public MergePicturesEvent(List<PictureBean> pictures, WkPaintView paintView, ResultCallback<PictureBean> listener) {
        this.pictures = pictures;
        this.paintView = paintView;
        this.listener = listener;
    }

    public List<PictureBean> getPictures() {
        return pictures;
    }

    public WkPaintView getPaintView() {
        return paintView;
    }

    public ResultCallback<PictureBean> getListener() {
        return listener;
    }
}
