/*
 * Carries a merge request as public final fields read directly, with no getters: the pictures to
 * join, the paint view and size to draw on, and the callback that receives the merged picture.
 */
package com.alvenia.digitizer.event;

import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.util.List;

/**
 * Pictures to join into pictures[target], drawn on page at width x height.
 */
public class MergeSplitEvent {
    public final List<PictureBean> pictures;
    public final WkPaintView page;
    /**
     * Index into pictures of the picture the others join; the constructor does not check its
     * range.
     */
    public final int target;
    public final int width;
    public final int height;
    public final ResultCallback<PictureBean> listener;

    public MergeSplitEvent(List<PictureBean> pictures, WkPaintView page, int target, int width, int height, ResultCallback<PictureBean> listener) {
        this.pictures = pictures;
        this.page = page;
        this.target = target;
        this.width = width;
        this.height = height;
        this.listener = listener;
    }
}
