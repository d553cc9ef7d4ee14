package com.alvenia.digitizer.event;

import android.graphics.Bitmap;

import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;

import java.util.List;

/**
 * Saved lines joined to picture (a new one when null) with bitmap as its PNG. pageTurn (a page
 * flip): listener gets null, as the next page is a new picture.
 */
public class SavePictureEvent {
    private PictureBean picture;
    private List<LineBean> lines;
    private Bitmap bitmap;
    private int wallpaperId;
    private boolean pageTurn;
    private ResultCallback<PictureBean> listener;

    public SavePictureEvent(PictureBean picture, List<LineBean> lines, Bitmap bitmap, int wallpaperId, boolean pageTurn, ResultCallback<PictureBean> listener) {
        this.picture = picture;
        this.lines = lines;
        this.bitmap = bitmap;
        this.wallpaperId = wallpaperId;
        this.pageTurn = pageTurn;
        this.listener = listener;
    }

    public PictureBean getPicture() {
        return picture;
    }

    public List<LineBean> getLines() {
        return lines;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWallpaperId() {
        return wallpaperId;
    }

    public boolean isPageTurn() {
        return pageTurn;
    }

    public ResultCallback<PictureBean> getListener() {
        return listener;
    }
}
