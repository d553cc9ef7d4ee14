/*
 * Holds one of two forms, told apart by which of points and deleted is non-null.
 */
package com.alvenia.digitizer.event;

import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.util.List;

/**
 * A stroke added to a picture (points), or lines taken from it (deleted, drawn again on page).
 */
public class DrawUpdateEvent {
    public final PictureBean picture;
    public final List<PointBean> points;
    public final List<LineBean> deleted;
    public final WkPaintView page;
    /**
     * Uses the raw type because it holds a LineBean callback in the stroke form and a PictureBean
     * callback in the deletion form.
     */
    public final ResultCallback listener;

    public DrawUpdateEvent(PictureBean picture, List<PointBean> points, ResultCallback<LineBean> listener) {
        this.picture = picture;
        this.points = points;
        this.deleted = null;
        this.page = null;
        this.listener = listener;
    }

    /**
     * In the deletion form, points is null and page is kept for the redraw.
     */
    public DrawUpdateEvent(PictureBean picture, List<LineBean> deleted, WkPaintView page, ResultCallback<PictureBean> listener) {
        this.picture = picture;
        this.points = null;
        this.deleted = deleted;
        this.page = page;
        this.listener = listener;
    }
}
