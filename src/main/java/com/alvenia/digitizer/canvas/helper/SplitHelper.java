package com.alvenia.digitizer.canvas.helper;

import android.content.Context;

import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.io.IOException;

import org.xutils.ex.DbException;

/**
 * Splits a picture in two, each part drawn again from its lines.
 */
public class SplitHelper extends MergeHelper {

    public SplitHelper(Context context) {
        super(context);
    }

    /** Lines before index stay; the rest become the returned picture. Both are drawn on view. */
    public PictureBean split(PictureBean picture, int index, WkPaintView view, int width, int height) throws DbException, IOException {
        PictureBean rest = cut(picture, index, System.currentTimeMillis());
        render(picture, view, width, height);
        render(rest, view, width, height);
        return rest;
    }
}
