/*
 * Carries one live stroke to be saved: its points, the page bitmap so far, whether that bitmap is
 * stored as a cache, and the callback that receives the saved line. Each field is set once in the
 * constructor and only read through getters.
 */
package com.alvenia.digitizer.event;

import android.graphics.Bitmap;

import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PointBean;

import java.util.List;

/**
 * A stroke written live; with saveBitmap, bitmap (the page so far) becomes the render cache
 * named after the line's id.
 */
public class SaveLineEvent {
    private List<PointBean> points;
    private Bitmap bitmap;
    /**
     * When false, the bitmap travels with the event but is not meant to become the cache.
     */
    private boolean saveBitmap;
    private ResultCallback<LineBean> listener;

    public SaveLineEvent(List<PointBean> points, Bitmap bitmap, boolean saveBitmap, ResultCallback<LineBean> listener) {
        this.points = points;
        this.bitmap = bitmap;
        this.saveBitmap = saveBitmap;
        this.listener = listener;
    }

    public List<PointBean> getPoints() {
        return points;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isSaveBitmap() {
        return saveBitmap;
    }

    public ResultCallback<LineBean> getListener() {
        return listener;
    }
}
