package com.alvenia.digitizer.canvas;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvenia.digitizer.canvas.helper.MergeHelper;
import com.alvenia.digitizer.canvas.helper.SplitHelper;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.util.List;

/**
 * The canvas work CanvasService runs on its threads (DrawHelperFactory.getInstance() does it),
 * and the callbacks that report it. Callbacks are called on the worker thread.
 */
public interface AsyncCallbacks {

    interface ResultCallback<T> {
        void onStart();

        void onSuccess(T result);

        void onFailure(Exception e);
    }

    interface PaintCallback {
        /**
         * Draw points (pen-up records included) over base; clear: start from base alone.
         */
        void onPaint(List<PointBean> points, boolean clear, Bitmap base);
    }

    /** Stores a stroke as a line of picture (unlinked while picture is null). */
    void drawUpdate(Context context, List<PointBean> points, PictureBean picture, ResultCallback<LineBean> listener);

    /** Removes lines from picture; with render, draws its PNG again on page. */
    void drawDelete(Context context, List<LineBean> deleted, PictureBean picture, WkPaintView page, boolean render, ResultCallback<PictureBean> listener);

    /** Merges the pictures' lines into pictures[target] (made at now), drawn on page at width x height. */
    void mergeSplit(Context context, List<PictureBean> pictures, WkPaintView page, int target, long now, int width, int height, ResultCallback<PictureBean> listener);

    /** Splits picture at line target: page is the PNG of the lines before it; the rest become a new picture. */
    void splitAt(Context context, PictureBean picture, Bitmap page, int target, ResultCallback<PictureBean> listener, MergeHelper helper);

    /** Marks the pictures deleted. */
    void deletePage(Context context, List<PictureBean> pictures, ResultCallback<PictureBean> listener);

    /** Splits picture at line target, both parts drawn on page. */
    void split(Context context, PictureBean picture, WkPaintView page, int target, SplitHelper helper);
}
