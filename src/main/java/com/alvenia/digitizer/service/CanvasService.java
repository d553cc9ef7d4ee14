/*
 * Bound service that runs picture and stroke jobs off the main thread. Each entry point posts a
 * Runnable to a lazily created HandlerThread, and the helpers do the drawing, merging, splitting,
 * loading and file writing. Results go back through the callback that each event carries. Jobs on
 * one thread run in posting order. Draw updates, deletes, page deletes and the saves share the
 * draw thread. Merge-split, split and split requests share the merge thread. onStartCommand
 * returns START_STICKY, so Android restarts the service after killing it.
 */
package com.alvenia.digitizer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.alvenia.digitizer.canvas.AsyncCallbacks;
import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.canvas.helper.CacheWriter;
import com.alvenia.digitizer.canvas.helper.DrawHelperFactory;
import com.alvenia.digitizer.canvas.helper.LoadHelper;
import com.alvenia.digitizer.canvas.helper.MergeHelper;
import com.alvenia.digitizer.canvas.helper.SplitHelper;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.event.CacheEvent;
import com.alvenia.digitizer.event.DeletePageEvent;
import com.alvenia.digitizer.event.DrawUpdateEvent;
import com.alvenia.digitizer.event.MergePicturesEvent;
import com.alvenia.digitizer.event.MergeSplitEvent;
import com.alvenia.digitizer.event.SaveLineEvent;
import com.alvenia.digitizer.event.SavePageEvent;
import com.alvenia.digitizer.event.SavePictureEvent;
import com.alvenia.digitizer.event.SplitEvent;
import com.alvenia.digitizer.event.SplitRequestEvent;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.DisplayUtil;
import com.alvenia.digitizer.util.ImageEncoder;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.io.File;
import java.util.List;

public class CanvasService extends Service {
    private LocalBinder binder;

    /**
     * Comes from DrawHelperFactory, and every draw, merge and split job goes through it.
     */
    private AsyncCallbacks drawHelper;
    /**
     * Each thread is created on first use and created again when it is no longer alive, for
     * example after onDestroy has quit it. handlerThread is only ever set through getHandler(4).
     */
    private HandlerThread drawThread, mergeThread, handlerThread, loadThread;
    private CacheWriter cacheWriter;
    private SplitHelper splitHelper;
    private MergeHelper mergeHelper;
    private LoadHelper loadHelper;

    public class LocalBinder extends Binder {
        public CanvasService getService() {
            return CanvasService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
        drawHelper = DrawHelperFactory.getInstance();
        cacheWriter = new CacheWriter(this);
        splitHelper = new SplitHelper(this);
        mergeHelper = new MergeHelper(this);
        loadHelper = new LoadHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Jobs already queued still run; then the threads end with the service.
        for (HandlerThread thread : new HandlerThread[]{drawThread, mergeThread, handlerThread, loadThread}) {
            if (thread != null) {
                thread.quitSafely();
            }
        }
    }

    /**
     * A new Handler on the same looper still keeps the order of jobs posted across calls.
     */
    public void onDrawUpdate(final DrawUpdateEvent event) {
        if (drawThread == null || !drawThread.isAlive()) {
            drawThread = new HandlerThread("draw update delete", Process.THREAD_PRIORITY_BACKGROUND);
            drawThread.start();
        }
        Handler handler = new Handler(drawThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                drawHelper.drawUpdate(CanvasService.this, event.points, event.picture, event.listener);
            }
        });
    }

    public void onDrawDelete(final DrawUpdateEvent event) {
        if (drawThread == null || !drawThread.isAlive()) {
            drawThread = new HandlerThread("draw update delete", Process.THREAD_PRIORITY_BACKGROUND);
            drawThread.start();
        }
        Handler handler = new Handler(drawThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after any draw-thread job posted earlier, such as an update for the same
                // picture.
                drawHelper.drawDelete(CanvasService.this, event.deleted, event.picture, event.page, true, event.listener);
            }
        });
    }

    public void onMergeSplit(final MergeSplitEvent event) {
        if (mergeThread == null || !mergeThread.isAlive()) {
            mergeThread = new HandlerThread("merge split", Process.THREAD_PRIORITY_BACKGROUND);
            mergeThread.start();
        }
        Handler handler = new Handler(mergeThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken when the job runs on the merge thread, not when it is
                // posted.
                drawHelper.mergeSplit(CanvasService.this, event.pictures, event.page, event.target, System.currentTimeMillis(), event.width, event.height, event.listener);
            }
        });
    }

    public void onSplitRequest(final SplitRequestEvent event) {
        if (mergeThread == null || !mergeThread.isAlive()) {
            mergeThread = new HandlerThread("merge split", Process.THREAD_PRIORITY_BACKGROUND);
            mergeThread.start();
        }
        Handler handler = new Handler(mergeThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Split requests share the merge thread with merges, so a split never runs at the
                // same time as a merge.
                drawHelper.splitAt(CanvasService.this, event.getPicture(), event.getPage(), event.getSplitIndex(), event.getListener(), mergeHelper);
            }
        });
    }

    public void onDeletePage(final DeletePageEvent event) {
        if (drawThread == null || !drawThread.isAlive()) {
            drawThread = new HandlerThread("draw update delete", Process.THREAD_PRIORITY_BACKGROUND);
            drawThread.start();
        }
        Handler handler = new Handler(drawThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                drawHelper.deletePage(CanvasService.this, event.pictures, event.listener);
            }
        });
    }

    public void onSplitEvent(final SplitEvent event) {
        if (mergeThread == null || !mergeThread.isAlive()) {
            mergeThread = new HandlerThread("merge split", Process.THREAD_PRIORITY_BACKGROUND);
            mergeThread.start();
        }
        Handler handler = new Handler(mergeThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike onSplitRequest, this passes the split helper instead of the merge helper.
                drawHelper.split(CanvasService.this, event.picture, event.page, event.target, splitHelper);
            }
        });
    }

    public void onCacheEvent(final CacheEvent event) {
        // Each cache write gets its own new thread named after the current time, which ends once
        // the write is done. Writes are therefore not ordered against each other or against draw
        // jobs.
        HandlerThread thread = new HandlerThread("" + System.currentTimeMillis());
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                cacheWriter.write(event.getPicture(), event.getData());
            }
        });
        // quitSafely right after posting still lets the queued write run, and the thread then
        // ends.
        thread.quitSafely();
    }

    /**
     * Runs on the load thread, so page loads queue behind one another. init prepares the loader
     * with the box and callback, and load then fetches the given page.
     */
    public void loadSplit(final PictureBean box, final boolean isMainPage
            , final int pageNo, final AsyncCallbacks.PaintCallback paintCallback,
                          final AsyncCallbacks.ResultCallback callback) {
        if (loadThread == null || !loadThread.isAlive()) {
            loadThread = new HandlerThread("load split", Process.THREAD_PRIORITY_BACKGROUND);
            loadThread.start();
        }
        Handler handler = new Handler(loadThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadHelper.init(box, isMainPage, callback).load(pageNo, paintCallback, isMainPage);
            }
        });
    }

    /**
     * The screens' jobs: DeletePageEvent, MergePicturesEvent (into the first picture, drawn on the
     * event's view at the pad size) and SavePageEvent (a synced page).
     */
    public void addTask(Object task) {
        // A task of any other type is ignored with no callback.
        if (task instanceof DeletePageEvent) {
            onDeletePage((DeletePageEvent) task);
        } else if (task instanceof MergePicturesEvent) {
            MergePicturesEvent event = (MergePicturesEvent) task;
            // The 0 picks the first picture as the target.
            onMergeSplit(new MergeSplitEvent(event.getPictures(), event.getPaintView(), 0,
                    DisplayUtil.getPadWidth(), DisplayUtil.getPadHeight(), event.getListener()));
        } else if (task instanceof SavePageEvent) {
            final SavePageEvent event = (SavePageEvent) task;
            drawHandler().post(new Runnable() {
                @Override
                public void run() {
                    savePage(event.getPage(), event.getListener());
                }
            });
        }
    }

    /**
     * A new picture of the page's strokes: its lines and points, the PNG drawn with the pad's pen
     * at the pad size, and the page's bytes as its .bin.
     */
    private void savePage(ImageEncoder.Page page, ResultCallback<PictureBean> listener) {
        // onStart is called on the draw thread before the checks, so a failure still follows an
        // onStart.
        listener.onStart();
        try {
            if (page.getStrokes().isEmpty()) {
                // A page with no strokes fails through onFailure, and no picture is made.
                throw new IllegalArgumentException("the page has no strokes");
            }
            PictureBean picture = mergeHelper.newPicture(null, System.currentTimeMillis());
            for (List<PointBean> stroke : page.getStrokes()) {
                // Each stroke becomes a line tied to the new picture's id.
                mergeHelper.addLine(stroke, picture.getId());
            }
            mergeHelper.render(picture, new WkPaintView(this), DisplayUtil.getPadWidth(), DisplayUtil.getPadHeight());
            // The .bin is written only after the render succeeded.
            cacheWriter.write(picture, page.getData());
            listener.onSuccess(picture);
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /** A stroke written live, stored as a line not yet in a picture (savePicture joins it). */
    public void saveLine(final SaveLineEvent event) {
        // Runs on the draw thread, so a later savePicture posted there sees this line.
        drawHandler().post(new Runnable() {
            @Override
            public void run() {
                ResultCallback<LineBean> listener = event.getListener();
                listener.onStart();
                try {
                    // Picture id 0 keeps the line unattached until moveLines gives it a picture.
                    LineBean line = mergeHelper.addLine(event.getPoints(), 0);
                    if (event.isSaveBitmap()) {
                        // The bitmap file is named after the line id, in the app's files
                        // directory.
                        BitmapFileUtil.saveBitmap(event.getBitmap(), new File(getFilesDir(), String.valueOf(line.getId())).getPath());
                    }
                    listener.onSuccess(line);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            }
        });
    }

    /** Joins the saved lines to the picture (new when null) and writes its PNG and .bin. */
    public void savePicture(final SavePictureEvent event) {
        drawHandler().post(new Runnable() {
            @Override
            public void run() {
                ResultCallback<PictureBean> listener = event.getListener();
                listener.onStart();
                try {
                    long now = System.currentTimeMillis();
                    PictureBean picture = event.getPicture() != null ? event.getPicture() : mergeHelper.newPicture(null, now);
                    picture.setWallpaperId(event.getWallpaperId());
                    // A new picture and its update time share the same timestamp.
                    picture.setUpdateTime(now);
                    mergeHelper.moveLines(event.getLines(), picture);
                    mergeHelper.save(picture, event.getBitmap());
                    // On a page turn the callback gets null instead of the picture, even though it
                    // was saved.
                    listener.onSuccess(event.isPageTurn() ? null : picture);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            }
        });
    }

    /**
     * The same lazy creation as the event methods, giving one shared draw queue.
     */
    private Handler drawHandler() {
        if (drawThread == null || !drawThread.isAlive()) {
            drawThread = new HandlerThread("draw update delete", Process.THREAD_PRIORITY_BACKGROUND);
            drawThread.start();
        }
        return new Handler(drawThread.getLooper());
    }

    /**
     * 1 and any unknown value mean drawThread, 2 mergeThread, 3 loadThread, 4 handlerThread. A
     * missing or dead thread is replaced by a new "handler" thread, stored in its place.
     */
    public Handler getHandler(int who) {
        HandlerThread thread;
        switch (who) {
            case 1:
            default:
                thread = drawThread;
                break;
            case 2:
                thread = mergeThread;
                break;
            case 3:
                thread = loadThread;
                break;
            case 4:
                thread = handlerThread;
                break;
        }
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("handler", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            if (who == 2) {
                mergeThread = thread;
            } else if (who == 3) {
                loadThread = thread;
            } else if (who == 4) {
                handlerThread = thread;
            } else {
                drawThread = thread;
            }
        }
        return new Handler(thread.getLooper());
    }
}
