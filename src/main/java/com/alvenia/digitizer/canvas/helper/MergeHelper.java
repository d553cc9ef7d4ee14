package com.alvenia.digitizer.canvas.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.pen.PointEventConverter;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.ImageEncoder;
import com.alvenia.digitizer.util.ViewHelper;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import common.lib.android.util.tools.DateUtil;
import common.lib.android.util.tools.PreferenceUtil;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

/**
 * Builds pictures from lines: new pictures, lines stored, moved between pictures, and a picture's
 * PNG and .bin written from its lines.
 */
public class MergeHelper {
    private static long lastName;

    protected final Context context;
    protected final DbManager db;
    private final CacheWriter cacheWriter;

    public MergeHelper(Context context) {
        this.context = context;
        this.db = DigitizerApplication.getInstance().getDbManager();
        this.cacheWriter = new CacheWriter(context);
    }

    /**
     * A new picture row made at now, named "<millis>.png" (unique in the files dir): of like's day
     * and wallpaper, or of today with the chosen wallpaper when like is null.
     */
    public PictureBean newPicture(PictureBean like, long now) throws DbException {
        PictureBean picture = new PictureBean();
        synchronized (MergeHelper.class) {
            long name = Math.max(now, lastName + 1);
            while (new File(context.getFilesDir(), name + ".png").exists()) {
                name++;
            }
            lastName = name;
            picture.setPictureName(name + ".png");
        }
        picture.setPictureTime(now);
        picture.setUpdateTime(now);
        if (like != null) {
            picture.setPictureCreateTime(like.getPictureCreateTime());
            picture.setWallpaperId(like.getWallpaperId());
        } else {
            picture.setPictureCreateTime(DateUtil.getCurrentDate(DateUtil.DATE_FORMAT));
            if (DigitizerApplication.getInstance().isUseWallpaper()) {
                picture.setWallpaperId(PreferenceUtil.getInt(context, "WALLPAPER_ID", 0));
            }
        }
        db.saveBindingId(picture);
        return picture;
    }

    /** Stores a stroke's points, in order, as a new line of the picture pictureId (0: none yet). */
    public LineBean addLine(List<PointBean> points, int pictureId) throws DbException {
        LineBean line = new LineBean();
        line.setPictureId(pictureId);
        db.saveBindingId(line);
        for (int i = 0; i < points.size(); i++) {
            PointBean point = points.get(i);
            point.setLineId(line.getId());
            point.setOrder(i);
            db.saveBindingId(point);
        }
        return line;
    }

    public void moveLines(List<LineBean> lines, PictureBean to) throws DbException {
        for (LineBean line : lines) {
            line.setPictureId(to.getId());
            db.update(line, "pictureId");
        }
    }

    /** The lines from index on become a new picture like picture, which is returned. */
    public PictureBean cut(PictureBean picture, int index, long now) throws DbException {
        List<LineBean> lines = picture.getLines(db);
        PictureBean rest = newPicture(picture, now);
        moveLines(lines.subList(index, lines.size()), rest);
        return rest;
    }

    /** All the pictures' lines join pictures[target]; the others are marked deleted. */
    public PictureBean merge(List<PictureBean> pictures, int target, long now) throws DbException {
        PictureBean merged = pictures.get(target);
        for (PictureBean picture : pictures) {
            if (picture != merged) {
                moveLines(picture.getLines(db), merged);
                picture.setDelete(true);
                db.update(picture, "isDelete");
            }
        }
        merged.setUpdateTime(now);
        return merged;
    }

    /**
     * Draws the picture's lines with the pad's pen on view (a fresh width x height canvas) and
     * saves the result. The lines' 50-line render caches are dropped: they no longer match.
     */
    public void render(PictureBean picture, WkPaintView view, int width, int height) throws DbException, IOException {
        ViewHelper.configure(view);
        view.createCanvasBitmap(width, height);
        for (LineBean line : picture.getLines(db)) {
            new File(context.getFilesDir(), String.valueOf(line.getId())).delete();
            PointEventConverter converter = new PointEventConverter();
            for (PointBean point : line.getPoints(db)) {
                MotionEvent event = converter.toMotionEvent(point);
                if (event != null) {
                    view.setPenColor(converter.getPenColor(point));
                    view.onBluetoothDeviceDataReceived(event);
                    event.recycle();
                }
            }
        }
        save(picture, view.saveBitmap());
    }

    /** Writes png as the picture's PNG and its points as its .bin, and updates its row. */
    public void save(PictureBean picture, Bitmap png) throws DbException, IOException {
        BitmapFileUtil.saveBitmap(png, new File(context.getFilesDir(), picture.getPictureName()).getPath());
        List<PointBean> points = new ArrayList<>();
        for (LineBean line : picture.getLines(db)) {
            points.addAll(line.getPoints(db));
        }
        cacheWriter.write(picture, ImageEncoder.toPageData(points));
        db.update(picture);
    }
}
