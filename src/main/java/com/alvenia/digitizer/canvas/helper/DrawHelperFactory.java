/*
 * One DrawHelper serves every caller, and it holds no fields, so jobs on different threads share
 * only the application's DbManager and the files dir. Most jobs build a fresh MergeHelper, while
 * splitAt and split use the helper the caller passes. split takes no listener, so its failure is
 * only logged.
 */
package com.alvenia.digitizer.canvas.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.canvas.AsyncCallbacks;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.util.DisplayUtil;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.io.File;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;

/**
 * The draw helper CanvasService runs its jobs through. Each job reports onStart, then onSuccess
 * or onFailure, on the calling (worker) thread.
 */
public class DrawHelperFactory {
    private static final AsyncCallbacks INSTANCE = new DrawHelper();

    public static AsyncCallbacks getInstance() {
        return INSTANCE;
    }

    private static class DrawHelper implements AsyncCallbacks {

        @Override
        public void drawUpdate(Context context, List<PointBean> points, PictureBean picture, ResultCallback<LineBean> listener) {
            listener.onStart();
            try {
                // A null picture stores the line with pictureId 0, unlinked until it is moved.
                listener.onSuccess(new MergeHelper(context).addLine(points, picture == null ? 0 : picture.getId()));
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }

        @Override
        public void drawDelete(Context context, List<LineBean> deleted, PictureBean picture, WkPaintView page, boolean render, ResultCallback<PictureBean> listener) {
            listener.onStart();
            try {
                DbManager db = DigitizerApplication.getInstance().getDbManager();
                // For each line, its points' rows go first, then its row, then its render cache
                // file named after its id. An exception midway leaves the earlier lines deleted
                // and goes to onFailure.
                for (LineBean line : deleted) {
                    db.delete(PointBean.class, WhereBuilder.b("lineId", "=", line.getId()));
                    db.deleteById(LineBean.class, line.getId());
                    new File(context.getFilesDir(), String.valueOf(line.getId())).delete();
                }
                // Without render the picture's PNG stays as it was; with it, the picture is
                // redrawn at pad size from its remaining lines.
                if (render) {
                    new MergeHelper(context).render(picture, page, DisplayUtil.getPadWidth(), DisplayUtil.getPadHeight());
                }
                listener.onSuccess(picture);
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }

        @Override
        public void mergeSplit(Context context, List<PictureBean> pictures, WkPaintView page, int target, long now, int width, int height, ResultCallback<PictureBean> listener) {
            listener.onStart();
            try {
                MergeHelper helper = new MergeHelper(context);
                // merge moves the lines into pictures[target] and marks the others deleted before
                // render redraws and saves the merged picture at the caller's size.
                PictureBean merged = helper.merge(pictures, target, now);
                helper.render(merged, page, width, height);
                listener.onSuccess(merged);
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }

        @Override
        public void splitAt(Context context, PictureBean picture, Bitmap page, int target, ResultCallback<PictureBean> listener, MergeHelper helper) {
            listener.onStart();
            try {
                PictureBean rest = helper.cut(picture, target, System.currentTimeMillis());
                // The first part's update time is set to the new picture's creation time, so both
                // parts carry the same moment.
                picture.setUpdateTime(rest.getPictureTime());
                // The caller's bitmap is saved as the first part's PNG as is; only the rest is
                // redrawn, on a new WkPaintView at pad size.
                helper.save(picture, page);
                helper.render(rest, new WkPaintView(context), DisplayUtil.getPadWidth(), DisplayUtil.getPadHeight());
                listener.onSuccess(rest);
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }

        @Override
        public void deletePage(Context context, List<PictureBean> pictures, ResultCallback<PictureBean> listener) {
            listener.onStart();
            try {
                for (PictureBean picture : pictures) {
                    // Only the isDelete column is written, so rows, lines and files stay. An empty
                    // list makes get(0) throw, and that exception reaches onFailure.
                    picture.setDelete(true);
                    DigitizerApplication.getInstance().getDbManager().update(picture, "isDelete");
                }
                listener.onSuccess(pictures.get(0));
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }

        @Override
        public void split(Context context, PictureBean picture, WkPaintView page, int target, SplitHelper helper) {
            try {
                helper.split(picture, target, page, DisplayUtil.getPadWidth(), DisplayUtil.getPadHeight());
            } catch (Exception e) {
                Log.e("DrawHelper", "split " + picture.getPictureName(), e);
            }
        }
    }
}
