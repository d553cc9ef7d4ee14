package com.alvenia.digitizer.canvas.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.canvas.AsyncCallbacks.PaintCallback;
import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.DisplayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The split preview: the picture's first lines, drawn from the nearest 50-line render cache (the
 * file named after the id of line 50k-1 holds lines 0..50k-1) plus the lines after it.
 */
public class LoadHelper {
    private static final int BLOCK = 50;

    private final Context context;
    private PictureBean picture;
    private ResultCallback callback;
    private List<LineBean> lines;

    public LoadHelper(Context context) {
        this.context = context;
    }

    /** isMainPage: the picture was just opened, so its lines are read again. */
    public LoadHelper init(PictureBean picture, boolean isMainPage, ResultCallback callback) {
        if (isMainPage || this.picture == null || this.picture.getId() != picture.getId()) {
            lines = null;
        }
        this.picture = picture;
        this.callback = callback;
        return this;
    }

    /**
     * Paints lines 0..lineIndex-1 on a cleared view. The main page (shown whole already) is only
     * read, not painted.
     */
    @SuppressWarnings("unchecked")
    public void load(int lineIndex, PaintCallback paintCallback, boolean isMainPage) {
        callback.onStart();
        try {
            if (lines == null) {
                lines = picture.getLines(DigitizerApplication.getInstance().getDbManager());
            }
            if (!isMainPage) {
                int from = lineIndex / BLOCK * BLOCK;
                Bitmap base = null;
                for (; from > 0; from -= BLOCK) {
                    base = BitmapFileUtil.readBitmap(new File(context.getFilesDir(), String.valueOf(lines.get(from - 1).getId())).getPath());
                    if (base != null) {
                        break;
                    }
                }
                if (base == null) {
                    base = Bitmap.createBitmap(DisplayUtil.getPadWidth(), DisplayUtil.getPadHeight(), Bitmap.Config.ARGB_8888);
                }
                List<PointBean> points = new ArrayList<>();
                for (int i = from; i < lineIndex; i++) {
                    points.addAll(lines.get(i).getPoints(DigitizerApplication.getInstance().getDbManager()));
                }
                paintCallback.onPaint(points, true, base);
            }
            callback.onSuccess(picture);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }
}
