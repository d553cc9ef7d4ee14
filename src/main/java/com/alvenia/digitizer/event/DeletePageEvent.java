/*
 * Holds a list of pictures and a callback, both public, final and set once.
 */
package com.alvenia.digitizer.event;

import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.entity.local.PictureBean;

import java.util.Collections;
import java.util.List;

/**
 * Pictures to mark deleted; listener gets the first of them.
 */
public class DeletePageEvent {
    public final List<PictureBean> pictures;
    public final ResultCallback<PictureBean> listener;

    public DeletePageEvent(List<PictureBean> pictures, ResultCallback<PictureBean> listener) {
        this.pictures = pictures;
        this.listener = listener;
    }

    /**
     * Wraps one picture in an immutable one-element list.
     */
    public DeletePageEvent(PictureBean picture, ResultCallback<PictureBean> listener) {
        this(Collections.singletonList(picture), listener);
    }
}
