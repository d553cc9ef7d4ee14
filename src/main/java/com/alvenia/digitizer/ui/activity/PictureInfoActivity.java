/*
 * Shows the stored pages in a swipeable pager and lets the user delete, export, recognize, edit or
 * split the page on screen. loadPictures reads the non-deleted PictureBean rows from the xUtils
 * database, group by group, into pictures and hands them to the pager adapter. loadLinesForPage
 * then loads the selected page's lines, which set the title, subtitle and seek bar range. Delete
 * and split go through the CanvasService binder, which is set only after the binding started at
 * the end of onCreate connects. Split mode runs through SplitController: loadSplit, then a cache
 * rebuild on a service handler, then showPicture, then seek-bar previews, then the confirm dialog,
 * then split. The fields pictures, lines and currentIndex are shared by all of these steps.
 */
package com.alvenia.digitizer.ui.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenia.einksdk.wkpaintview.view.WkPaintView;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.canvas.AsyncCallbacks.PaintCallback;
import com.alvenia.digitizer.canvas.AsyncCallbacks.ResultCallback;
import com.alvenia.digitizer.pen.PointEventConverter;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.event.DeletePageEvent;
import com.alvenia.digitizer.event.SplitDoneEvent;
import com.alvenia.digitizer.event.SplitRequestEvent;
import com.alvenia.digitizer.myscript.MyScriptActivity;
import com.alvenia.digitizer.service.CanvasService;
import com.alvenia.digitizer.ui.activity.settings.RealTimeActivity;
import com.alvenia.digitizer.ui.adapter.PictureInfoViewPagerAdapter;
import com.alvenia.digitizer.ui.base.BaseActivity;
import com.alvenia.digitizer.ui.custom.ViewPagerFixed;
import com.alvenia.digitizer.util.ActivityCollector;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.DisplayUtil;
import com.alvenia.digitizer.util.ExportUtil.ExportTask;
import com.alvenia.digitizer.util.PictureTitleUtil;
import com.alvenia.digitizer.util.ViewHelper;
import com.alvenia.digitizer.util.WallpaperUtil.WallpaperResources;
import com.polidea.rxandroidble.RxBleConnection;

import common.android.base.util.helper.NetworkUtil;
import common.lib.android.util.tools.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.xutils.DbManager;
import org.xutils.common.util.DensityUtil;
import org.xutils.db.table.DbModel;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * setupActionBar and setupViews dereference the injected views, so view injection must be done by
 * the time onCreate calls them.
 */
@ContentView(R.layout.pictureinfoactivity_layout)
public class PictureInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The Rx subscription of the running page load. A new load unsubscribes the previous one
     * first, and onDestroy unsubscribes it as well.
     */
    private Subscription pageSubscription;
    /**
     * The Rx subscription of the running line load for one page. It is replaced and cancelled in
     * the same way as pageSubscription.
     */
    private Subscription lineSubscription;

    /**
     * Every loaded page, appended group after group. A pager position is an index into this list,
     * and the same list object is passed to pagerAdapter.setPictures.
     */
    private List<PictureBean> pictures = new ArrayList<>();
    /**
     * The lines of the page at currentIndex. They are replaced by loadLinesForPage and by
     * prepareSplit, and they give the seek bar range, the confirm-button limits and the 50-line
     * blocks of loadSplit.
     */
    private List<LineBean> lines = new ArrayList<>();
    /**
     * The position of the page that export, recognize, edit and split act on. It starts at 0, and
     * it takes the INDEX extra only while it is still 0.
     */
    private int currentIndex = 0;
    @ViewInject(R.id.pictureinfoactivity_layout_container_ly)
    private RelativeLayout container;
    @ViewInject(R.id.pictureinfoactivity_layout_viewPager)
    private ViewPagerFixed viewPager;
    @ViewInject(R.id.pictureinfoactivity_layout_back)
    private ImageButton backButton;
    @ViewInject(R.id.pictureinfoactivity_layout_toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.pictureinfoactivity_layout_bottomBar_delete)
    private ImageButton deleteButton;
    @ViewInject(R.id.pictureinfoactivity_layout_bottomBar_split)
    private ImageButton splitButton;
    @ViewInject(R.id.pictureinfoactivity_layout_bottomBar_export)
    private ImageButton exportButton;
    @ViewInject(R.id.pictureinfoactivity_layout_bottomBar_recognize)
    private ImageButton recognizeButton;
    @ViewInject(R.id.pictureinfoactivity_layout_cancel)
    private ImageButton cancelButton;
    @ViewInject(R.id.pictureinfoactivity_layout_confirm)
    private ImageButton confirmButton;
    @ViewInject(R.id.pictureinfoactivity_layout_bottomBar_seekbar)
    private SeekBar seekBar;
    @ViewInject(R.id.pictureinfoactivity_layout_ly)
    private RelativeLayout rootLayout;
    @ViewInject(R.id.pictureinfoactivity_layout_edit)
    private ImageButton editButton;

    @ViewInject(R.id.pictureinfoactivity_layout_title)
    private TextView titleView;
    @ViewInject(R.id.pictureinfoactivity_layout_smalltitle)
    private TextView subtitleView;

    private PictureInfoViewPagerAdapter pagerAdapter;
    /**
     * A new Dialog is built each time the delete dialog is shown, and onClick dismisses whichever
     * one was built last.
     */
    private Dialog deleteDialog;
    private Dialog splitDialog;
    private CanvasService.LocalBinder canvasBinder;
    /**
     * canvasBinder stays null until the binding connects. Delete, split and the seek bar listener
     * all call through it.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs CanvasService to return its LocalBinder from onBind. Until this runs,
            // canvasBinder stays null.
            PictureInfoActivity.this.canvasBinder = (CanvasService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Created anew by each prepareSplit and added to container. The cancel button removes it
     * again.
     */
    private WkPaintView paintView;
    /**
     * Created in onCreate before setupViews, because setupViews attaches this controller's
     * seekBarListener to the seek bar.
     */
    private SplitController splitController;
    /**
     * Handed to the service in a DeletePageEvent. Its success path is posted with runOnUiThread,
     * so the list, the adapter and the pager are changed on the main thread.
     */
    private ResultCallback<PictureBean> deleteCallback = new ResultCallback<PictureBean>() {
        @Override
        public void onSuccess(PictureBean o) {
            PictureInfoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removes the entry at the pager's current position, the same position
                    // deletePage read to choose the page to delete.
                    PictureInfoActivity.this.pictures.remove(viewPager.getCurrentItem());
                    pagerAdapter.setPictures(pictures);
                    pagerAdapter.notifyDataSetChanged();
                    // The current item is read again after notifyDataSetChanged, so
                    // loadLinesForPage below loads the position the pager settled on.
                    viewPager.setCurrentItem(viewPager.getCurrentItem());
                    // When the deleted page was the last one, the activity opens MainActivity and
                    // finishes itself through ActivityCollector.
                    if (PictureInfoActivity.this.pictures.size() == 0) {
                        PictureInfoActivity.this.startActivity(new Intent(PictureInfoActivity.this, MainActivity.class));
                        ActivityCollector.finishActivity(PictureInfoActivity.class);
                    } else {
                        loadLinesForPage(PictureInfoActivity.this.viewPager.getCurrentItem());
                    }
                }
            });
        }

        @Override
        public void onFailure(Exception e) {
            // A failed delete is only logged. The page stays in pictures and the pager is not
            // changed.
            Log.e("HGL", "failed: deletepicture " + e.getMessage());
        }

        @Override
        public void onStart() {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built first, because setupViews needs its seek bar listener.
        splitController = new SplitController();
        setupActionBar();
        // Runs before loadPictures, which calls notifyDataSetChanged on the pagerAdapter that
        // setupViews creates.
        setupViews();
        loadPictures();
        Intent intent = new Intent(this, CanvasService.class);
        // BIND_AUTO_CREATE creates the service if needed. The first page load starts before this
        // binding connects, so canvasBinder may still be null while it runs.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void loadPictures() {
        // Example: an INDEX extra of 3 sets currentIndex to 3, and the completion handler then
        // moves the pager to position 3 if that many pages were loaded.
        if (currentIndex == 0) {
            currentIndex = getIntent().getIntExtra("INDEX", 0);
        }
        // Emptied first so that the groups below are appended to an empty list, not to the pages
        // of an earlier load.
        pictures.clear();
        pagerAdapter.notifyDataSetChanged();
        if (pageSubscription != null && !pageSubscription.isUnsubscribed()) {
            pageSubscription.unsubscribe();
        }
        // In RxJava the subscribeOn nearest the source decides where just emits. The item is
        // therefore emitted from the main thread, the loading dialog is shown there, and the
        // operators up to observeOn run on that thread.
        pageSubscription = Observable.just(DigitizerApplication.getInstance().getDbManager())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<DbManager>() {
                    @Override
                    public void call(DbManager db) {
                        PictureInfoActivity.this.loadingDialog.show();
                    }
                }).subscribeOn(Schedulers.io())
                .flatMap(new Func1<DbManager, Observable<DbModel>>() {
                    @Override
                    public Observable<DbModel> call(DbManager db) {
                        // The first query returns one row per distinct pictureCreateTime, sorted
                        // on that column with the descending flag set to true.
                        List<DbModel> groups = new ArrayList<>();
                        try {
                            groups.addAll(Objects.requireNonNull(DigitizerApplication.getInstance().getDbManager().selector(PictureBean.class).
                                    groupBy("pictureCreateTime").orderBy("pictureCreateTime", true).findAll()));
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        return Observable.from(groups);
                    }
                }).map(new Func1<DbModel, List<PictureBean>>() {
                    @Override
                    public List<PictureBean> call(DbModel group) {
                        // Each group row carries its pictureCreateTime. The second query fetches
                        // that group's pages that are not deleted, sorted by pictureTime and then
                        // by updateTime.
                        String createTime = group.getString("pictureCreateTime");
                        List<PictureBean> list = new ArrayList<>();
                        try {
                            list.addAll(Objects.requireNonNull(DigitizerApplication.getInstance().getDbManager().selector(PictureBean.class).where("pictureCreateTime", "=", createTime).and("isDelete", "=", false).orderBy("pictureTime", true).orderBy("updateTime", true).findAll()));
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        return list;
                    }
                }).doOnNext(new Action1<List<PictureBean>>() {
                    @Override
                    public void call(List<PictureBean> groupPictures) {
                        // Appended as each group arrives, so pictures holds every group's pages in
                        // group order before onCompleted runs.
                        PictureInfoActivity.this.pictures.addAll(groupPictures);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<PictureBean>>() {
            // Nothing happens per group. The pager is filled once, in the completion handler.
            @Override
            public void call(List<PictureBean> groupPictures) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On error the loading dialog is closed and the pager keeps the empty list set up
                // at the start of this method.
                PictureInfoActivity.this.loadingDialog.dismiss();
                if (pageSubscription != null && !pageSubscription.isUnsubscribed()) {
                    pageSubscription.unsubscribe();
                }
            }
        }, new Action0() {
            @Override
            public void call() {
                if (pageSubscription != null && !pageSubscription.isUnsubscribed()) {
                    pageSubscription.unsubscribe();
                }
                // The completed list goes to the adapter in one step.
                pagerAdapter.setPictures(PictureInfoActivity.this.pictures);
                pagerAdapter.notifyDataSetChanged();
                // The pager is moved only when the index exists in the new list. Otherwise the page
                // it shows becomes the current one, and with no page left the activity returns to
                // MainActivity, as after deleting the last page.
                if (currentIndex < PictureInfoActivity.this.pictures.size()) {
                    viewPager.setCurrentItem(currentIndex);
                    try {
                        // The seek bar starts at the page's full line count. Example: a page with
                        // 40 lines gets max 40 and progress 40.
                        List<LineBean> lineBeans = PictureInfoActivity.this.pictures.get(currentIndex).getLines(DigitizerApplication.getInstance().getDbManager());
                        seekBar.setMax(lineBeans.size());
                        seekBar.setProgress(lineBeans.size());
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                } else if (PictureInfoActivity.this.pictures.size() > 0) {
                    currentIndex = viewPager.getCurrentItem();
                } else {
                    PictureInfoActivity.this.startActivity(new Intent(PictureInfoActivity.this, MainActivity.class));
                    ActivityCollector.finishActivity(PictureInfoActivity.class);
                }
                // Refreshes currentIndex, the title, the subtitle and lines for the page that
                // ended up current.
                loadLinesForPage(currentIndex);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * The field currentIndex is set from position inside the mapping, and the title, subtitle and
     * lines then follow that page.
     */
    private void loadLinesForPage(final int position) {
        // Cancels a line load still running for a page that was selected earlier.
        if (lineSubscription != null && !lineSubscription.isUnsubscribed()) {
            lineSubscription.unsubscribe();
        }

        // As in loadPictures, the subscribeOn nearest the source makes the item arrive on the main
        // thread. The mapping below therefore runs there, which the setText calls depend on.
        lineSubscription = Observable.just(position).subscribeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<Integer>() {
            @Override
            public void call(Integer index) {

            }
        }).subscribeOn(Schedulers.io())
                .flatMap(new Func1<Integer, Observable<LineBean>>() {
                    @Override
                    public Observable<LineBean> call(Integer index) {
                        try {
                            // This is where currentIndex follows the page selected in the pager.
                            PictureInfoActivity.this.currentIndex = index;
                            PictureBean currentPicture = PictureInfoActivity.this.pictures.get(index);
                            // The subtitle is the note text followed by the page number that
                            // PictureTitleUtil computes for this page within its creation-time
                            // group.
                            String pageNumber = PictureTitleUtil.getPageNumber(currentPicture, currentPicture.getPictureCreateTime());
                            titleView.setText(currentPicture.getPictureCreateTime());
                            subtitleView.setText(getString(R.string.note_txt) + pageNumber);
                            // On DbException, lines keeps the previous page's lines, and those are
                            // what gets emitted below.
                            lines = PictureInfoActivity.this.pictures.get(index).getLines(DigitizerApplication.getInstance().getDbManager());
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // Each line is emitted on its own, so the seek bar code runs once per
                        // line. A page with zero lines emits nothing and leaves the seek bar as it
                        // was.
                        return Observable.from(lines);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<LineBean>() {
            @Override
            public void call(LineBean lineBean) {
                // Sets the same max and progress for every line. With 25 lines the seek bar ends
                // at max 25 and progress 25.
                seekBar.setMax(lines.size());
                seekBar.setProgress(lines.size());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LineBean>() {
                    @Override
                    public void call(LineBean lineBean) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                        // An error, such as an index that is out of range, only ends the
                        // subscription, and nothing else changes.
                        if (lineSubscription != null && !lineSubscription.isUnsubscribed()) {
                            lineSubscription.unsubscribe();
                        }
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        if (lineSubscription != null && !lineSubscription.isUnsubscribed()) {
                            lineSubscription.unsubscribe();
                        }
                    }
                });
    }

    /**
     * Holds split mode: the callbacks the service calls, the seek bar listener, and the steps
     * loadSplit, prepareSplit, showPicture, showSplitDialog and split, in that order.
     */
    private class SplitController {
        /**
         * Passed to the service inside the SplitRequestEvent. Either outcome closes the loading
         * dialog and returns to MainActivity.
         */
        private ResultCallback splitCallback = new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                PictureInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PictureInfoActivity.this.loadingDialog.dismiss();
                        // SplitDoneEvent goes on the default EventBus before this activity is
                        // finished.
                        EventBus.getDefault().post(new SplitDoneEvent());
                        PictureInfoActivity.this.startActivity(new Intent(PictureInfoActivity.this, MainActivity.class));
                        ActivityCollector.finishActivity(PictureInfoActivity.class);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                PictureInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PictureInfoActivity.this.loadingDialog.dismiss();
                        PictureInfoActivity.this.startActivity(new Intent(PictureInfoActivity.this, MainActivity.class));
                        ActivityCollector.finishActivity(PictureInfoActivity.class);
                    }
                });
                // Logged on the calling thread, possibly before the posted runnable has run.
                Log.e("HGL", "failed: " + e.getMessage());
            }

            @Override
            public void onStart() {
                PictureInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PictureInfoActivity.this.loadingDialog.show();
                    }
                });

            }
        };
        /**
         * Each user move asks the service for a preview that contains only the first progress
         * lines. Values set from code, as in prepareSplit and loadLinesForPage, have fromUser
         * false and request nothing.
         */
        public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("HGL", "onProgressChanged: " + progress);
                if (fromUser) {
                    // Confirm is disabled at both ends of the range. Example: with 120 lines, only
                    // a progress from 1 to 119 makes it clickable.
                    if (progress == lines.size() || progress == 0) {
                        confirmButton.setImageResource(R.mipmap.real_time_confirm_pressed);
                        confirmButton.setClickable(false);
                    } else {
                        confirmButton.setImageResource(R.drawable.real_time_confirm);
                        confirmButton.setClickable(true);
                    }

                    // Asks the service to render the split at line progress. Results arrive through
                    // paintCallback and loadingCallback.
                    canvasBinder.getService().loadSplit(PictureInfoActivity.this.pictures.get(currentIndex), false, progress, paintCallback, loadingCallback);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        /**
         * Drives the loading dialog for seek-bar renders. The isShowing checks keep repeated
         * starts and finishes from showing or dismissing it twice.
         */
        private ResultCallback loadingCallback = new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                PictureInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PictureInfoActivity.this.loadingDialog.isShowing()) {
                            PictureInfoActivity.this.loadingDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                PictureInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PictureInfoActivity.this.loadingDialog.isShowing()) {
                            PictureInfoActivity.this.loadingDialog.dismiss();
                        }
                    }
                });
                Log.e("HGL", "failed: " + e.getMessage());
            }

            @Override
            public void onStart() {
                PictureInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!PictureInfoActivity.this.loadingDialog.isShowing()) {
                            PictureInfoActivity.this.loadingDialog.show();
                        }
                    }
                });

            }
        };
        /**
         * Called by the service with a render. When clear is true, the canvas is first replaced by
         * bitmap. Each point is then replayed through the pen converter as a MotionEvent, with its
         * own pen color, and points that convert to null are skipped.
         */
        private PaintCallback paintCallback = new PaintCallback() {
            @Override
            public void onPaint(final List<PointBean> points, final boolean clear, final Bitmap bitmap) {
                PictureInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!PictureInfoActivity.this.loadingDialog.isShowing()) {
                            PictureInfoActivity.this.loadingDialog.show();
                        }
                        if (clear) {
                            PictureInfoActivity.this.paintView.loadBitmap(bitmap);
                        }
                        PointEventConverter pointEventConverter = new PointEventConverter();
                        for (PointBean pointBean : points) {
                            MotionEvent event = pointEventConverter.toMotionEvent(pointBean);
                            if (event != null) {
                                paintView.setPenColor(pointEventConverter.getPenColor(pointBean));
                                PictureInfoActivity.this.paintView.onBluetoothDeviceDataReceived(event);
                            }
                        }
                        // The canvas is redrawn once, after all points of this callback have been
                        // fed in.
                        paintView.invalidate();
                        if (PictureInfoActivity.this.loadingDialog.isShowing()) {
                            PictureInfoActivity.this.loadingDialog.dismiss();
                        }
                    }
                });
            }
        };

        /**
         * Builds a bottom dialog whose split and cancel buttons call onClick. Example: on a 1080
         * px wide screen at density 3, the dialog is 1080 - 48 = 1032 px wide with a 24 px bottom
         * margin.
         */
        private void showSplitDialog() {
            splitDialog = new Dialog(PictureInfoActivity.this, R.style.BottomDialog);
            View contentView = LayoutInflater.from(PictureInfoActivity.this).inflate(R.layout.split_dialog_layout, null);
            splitDialog.setContentView(contentView);
            contentView.findViewById(R.id.split_dialog_layout_split).setOnClickListener(PictureInfoActivity.this);
            contentView.findViewById(R.id.split_dialog_layout_cancel).setOnClickListener(PictureInfoActivity.this);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            layoutParams.width = PictureInfoActivity.this.getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(16f);
            layoutParams.bottomMargin = DensityUtil.dip2px(8f);
            contentView.setLayoutParams(layoutParams);
            PictureInfoActivity.this.splitDialog.getWindow().setGravity(Gravity.BOTTOM);
            splitDialog.getWindow().setWindowAnimations(R.style.BottomDialog);  //添加动画
            splitDialog.show();
        }

        /**
         * Reloads the current picture's lines and adds a new paint view sized from the stored pad
         * width and height. The view stays invisible until showPicture. The seek bar starts at the
         * full line count, so confirm starts disabled.
         */
        private void prepareSplit() {
            try {
                // Loaded again from the database so the block loop and split use the current
                // lines. On DbException the earlier lines are kept.
                PictureInfoActivity.this.lines = PictureInfoActivity.this.pictures.get(currentIndex).getLines(DigitizerApplication.getInstance().getDbManager());
            } catch (DbException e) {
                e.printStackTrace();
            }
            PictureInfoActivity.this.paintView = new WkPaintView(PictureInfoActivity.this);
            // The pad size is read from stored preferences, so the canvas keeps the same pixel
            // size on every entry into split mode.
            int width = PreferenceUtil.getInt(PictureInfoActivity.this, "SIGNATUREPAD_WIDTH");
            int height = PreferenceUtil.getInt(PictureInfoActivity.this, "SIGNATUREPAD_HEIGHT");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(paintView, params);
            // INVISIBLE rather than GONE, so the pager keeps its place in the layout while the
            // paint view lies over it.
            viewPager.setVisibility(View.INVISIBLE);
            seekBar.setMax(lines.size());
            seekBar.setProgress(lines.size());
            confirmButton.setImageResource(R.mipmap.real_time_confirm_pressed);
            confirmButton.setClickable(false);
            paintView.setVisibility(View.INVISIBLE);
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        /**
         * prepareSplit runs on the UI thread. The cache check and any rebuild are then posted to a
         * service handler, and showPicture is posted back to the UI thread when they are done.
         */
        private void loadSplit() {
            prepareSplit();

            PictureInfoActivity.this.canvasBinder.getService().getHandler(4).post(new Runnable() {
                @Override
                public void run() {
                    Log.e("HGL", "loadSplit: " + "begin.");

                    // A render of every block of 50 lines is cached in a file named after the block's last line
                    boolean[] needRebuild;
                    boolean shouldRebuild = false;
                    needRebuild = new boolean[PictureInfoActivity.this.lines.size() / 50 + 1];
                    if (PictureInfoActivity.this.lines.size() > 50) {
                        for (int i = 50, j = 1; i < PictureInfoActivity.this.lines.size(); i = i + 50, ++j) {
                            File renderFile = new File(PictureInfoActivity.this.getFilesDir().getAbsolutePath() + File.separator + PictureInfoActivity.this.lines.get(i - 1).getId());
                            needRebuild[j] = !renderFile.exists();
                            // Turns true as soon as any block file is missing.
                            if (!shouldRebuild) {
                                shouldRebuild = needRebuild[j];
                            }
                        }
                    }

                    if (shouldRebuild) {
                        Log.e("HGL", "loadSplit: " + "need rebuild.");
                        PointEventConverter pointEventConverter = new PointEventConverter();
                        // This view is attached through runOnUiThread while drawing continues in
                        // this posted runnable, and it is removed once every block is done. It is
                        // gone before it is attached, so the UI thread neither lays it out (at
                        // the display size of its parameters) nor draws it: configure lays it
                        // out at the pad size used for paintView.
                        final WkPaintView rebuildView = new WkPaintView(PictureInfoActivity.this);
                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.getThumbWidth(), DisplayUtil.getThumbHeight());
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        rebuildView.setVisibility(View.GONE);
                        PictureInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                container.addView(rebuildView, params);
                            }
                        });

                        ViewHelper.configure(rebuildView);
                        for (int i = 1; i < needRebuild.length; ++i) {
                            if (!needRebuild[i]) {
                                continue;
                            }
                            try {
                                String renderFilePath;
                                if (i == 1) {
                                    renderFilePath = "-1";
                                } else {
                                    renderFilePath = PictureInfoActivity.this.getFilesDir().getAbsolutePath() + File.separator + PictureInfoActivity.this.lines.get((i - 1) * 50 - 1).getId();
                                }
                                Bitmap baseRender = BitmapFileUtil.readBitmap(renderFilePath);
                                rebuildView.loadBitmap(baseRender);
                                List<PointBean> pointBeans = new ArrayList<>();
                                for (int j = 0; j < 50; ++j) {
                                    pointBeans.addAll(PictureInfoActivity.this.lines.get((i - 1) * 50 + j).getPoints(DigitizerApplication.getInstance().getDbManager()));
                                }
                                for (PointBean pointBean : pointBeans) {
                                    MotionEvent event = pointEventConverter.toMotionEvent(pointBean);
                                    if (event != null) {
                                        rebuildView.setPenColor(pointEventConverter.getPenColor(pointBean));
                                        rebuildView.onBluetoothDeviceDataReceived(event);
                                    }
                                }
                                rebuildView.invalidate();
                                SoftReference<Bitmap> bitmapSoftReference = new SoftReference<>(rebuildView.saveBitmap());
                                String newRenderFilePath = PictureInfoActivity.this.getFilesDir().getAbsolutePath() + File.separator + PictureInfoActivity.this.lines.get(i * 50 - 1).getId();
                                BitmapFileUtil.saveBitmap(bitmapSoftReference.get(), newRenderFilePath);
                                Log.e("HGL", "loadSplit: " + "request " + PictureInfoActivity.this.lines.get(i * 50 - 1).getId());
                            } catch (IOException e) {
                                Log.e("HGL", "loadSplit: " + "error " + e.getMessage());
                            }
                        }

                        // The helper view is removed on the UI thread, and showPicture then brings
                        // up split mode.
                        PictureInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                container.removeView(rebuildView);
                                showPicture();
                            }
                        });

                    } else {
                        Log.e("HGL", "loadSplit: " + "no rebuild.");
                        PictureInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPicture();
                            }
                        });
                    }
                }
            });
        }

        /**
         * Shows the page's saved picture file, which is named after getPictureName in the files
         * directory, on the paint view. It switches the bottom bar to split controls and asks the
         * service for a first render with clear set and index 0.
         */
        private void showPicture() {
            if (PictureInfoActivity.this.loadingDialog.isShowing()) {
                PictureInfoActivity.this.loadingDialog.dismiss();
            }
            PictureInfoActivity.this.paintView.setVisibility(View.VISIBLE);
            Bitmap firstPicture = null;
            try {
                firstPicture = BitmapFileUtil.readBitmap(PictureInfoActivity.this.getFilesDir().getAbsolutePath() + File.separator + PictureInfoActivity.this.pictures.get(currentIndex).getPictureName());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A missing or unreadable picture file leaves the canvas empty (loadBitmap ignores
            // null); the seek bar's previews are drawn from the lines.
            final Bitmap finalFirstPicture = firstPicture;
            // Posted to the view, so the canvas is set up and filled only after the view has been
            // attached and laid out.
            PictureInfoActivity.this.paintView.post(new Runnable() {
                @Override
                public void run() {
                    ViewHelper.configure(paintView);
                    // The background comes from wallpaperIds, indexed by the page's stored
                    // wallpaper id.
                    paintView.setBackgroundResource(WallpaperResources.wallpaperIds[pictures.get(currentIndex).getWallpaperId()]);
                    paintView.loadBitmap(finalFirstPicture);
                }
            });

            // The cancel case in onClick reverses exactly these visibility changes.
            exportButton.setVisibility(View.GONE);
            splitButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            canvasBinder.getService().loadSplit(PictureInfoActivity.this.pictures.get(currentIndex), true, 0, paintCallback, loadingCallback);
        }

        /**
         * The seek bar's progress is the split index. Example: with the bar at 30, the request
         * carries index 30 together with the bitmap of the preview on screen.
         */
        public void split() {
            PictureInfoActivity.this.loadingDialog.show();
            int index = PictureInfoActivity.this.seekBar.getProgress();
            PictureInfoActivity.this.canvasBinder.getService().onSplitRequest(new SplitRequestEvent(pictures.get(currentIndex), paintView.saveBitmap(), index, splitCallback));
            Log.e("HGL", "split: " + "firstPicture: " + pictures.get(currentIndex).getPictureName());
        }
    }

    private void setupViews() {
        backButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        splitButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        recognizeButton.setOnClickListener(this);
        // The adapter is created here, and loadPictures fills it later with setPictures.
        pagerAdapter = new PictureInfoViewPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        confirmButton.setImageResource(R.mipmap.real_time_confirm_pressed);
        confirmButton.setClickable(false);
        seekBar.setOnSeekBarChangeListener(splitController.seekBarListener);
        // Scrolling invalidates the root layout on every scroll callback. A page selection loads
        // that page's lines and updates currentIndex.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                rootLayout.invalidate();
            }

            @Override
            public void onPageSelected(final int position) {
                loadLinesForPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupActionBar() {
        // The default title is hidden, and titleView and subtitleView show the page's group and
        // number.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * One handler for the activity's buttons and for the buttons of the export, delete and split
     * dialogs, which register this activity as their listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pictureinfoactivity_layout_back:
                startActivity(new Intent(this, MainActivity.class));
                ActivityCollector.finishActivity(PictureInfoActivity.class);
                break;
            case R.id.pictureinfoactivity_layout_bottomBar_delete:
                showDeleteDialog();
                break;
            case R.id.pictureinfoactivity_layout_bottomBar_export:
                showExportDialog();
                break;
            case R.id.pictureinfoactivity_layout_bottomBar_recognize:
                // Recognition opens only with a network connection, and it gets the current
                // PictureBean as the PICTURE extra.
                if (NetworkUtil.isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, MyScriptActivity.class);
                    intent.putExtra("PICTURE", pictures.get(currentIndex));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.pictureinfoactivity_layout_edit:
                editPicture();
                break;
            case R.id.pictureinfoactivity_layout_bottomBar_split:
                splitController.loadSplit();
                break;
            case R.id.pictureinfoactivity_layout_cancel:
                // Leaves split mode: the normal bottom bar comes back, the paint view is removed
                // and the pager is shown again.
                exportButton.setVisibility(View.VISIBLE);
                splitButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                container.removeView(paintView);
                viewPager.setVisibility(View.VISIBLE);
                break;
            case R.id.pictureinfoactivity_layout_confirm:
                splitController.showSplitDialog();
                break;
            case R.id.export_dialog_layout_jpg:
                exportPicture("image/jpeg");
                break;
            case R.id.export_dialog_layout_pdf:
                exportPicture("application/pdf");
                break;
            case R.id.export_dialog_layout_png:
                exportPicture("image/png");
                break;
            case R.id.export_dialog_layout_cancel:
                // dialog is the field that showExportDialog assigns.
                dialog.dismiss();
                break;
            case R.id.delete_dialog_layout_delete:
                deleteDialog.dismiss();
                deletePage();
                break;
            case R.id.delete_dialog_layout_cancel:
                deleteDialog.dismiss();
                break;
            case R.id.split_dialog_layout_split:
                splitDialog.dismiss();
                splitController.split();
                break;
            case R.id.split_dialog_layout_cancel:
                // Falls through to default, which only breaks.
                splitDialog.dismiss();
            default:
                break;
        }
    }

    /**
     * Exports the page currently shown as the given MIME type.
     */
    private void exportPicture(String mimeType) {
        new ExportTask(mimeType, this).execute(pictures.get(currentIndex));
    }

    /**
     * The page is chosen by the pager's position, and the result arrives through deleteCallback.
     */
    private void deletePage() {
        int currentItem = viewPager.getCurrentItem();
        PictureBean pictureBean = pictures.get(currentItem);

        // canvasBinder must be connected by now.
        canvasBinder.getService().onDeletePage(new DeletePageEvent(pictureBean, deleteCallback));
    }

    /**
     * Builds the export dialog with the same bottom placement and sizing as the split dialog. Its
     * four buttons lead back to onClick.
     */
    private void showExportDialog() {
        dialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.export_dialog_layout, null);
        dialog.setContentView(contentView);
        contentView.findViewById(R.id.export_dialog_layout_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.export_dialog_layout_pdf).setOnClickListener(this);
        contentView.findViewById(R.id.export_dialog_layout_png).setOnClickListener(this);
        contentView.findViewById(R.id.export_dialog_layout_jpg).setOnClickListener(this);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(16f);
        layoutParams.bottomMargin = DensityUtil.dip2px(8f);
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog);  //添加动画
        dialog.show();
    }

    private void showDeleteDialog() {
        deleteDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.delete_dialog_layout, null);
        // The delete layout's message view has the id export_dialog_layout_jpg, and its text is
        // set to the single-page delete prompt.
        TextView textView = contentView.findViewById(R.id.export_dialog_layout_jpg);
        textView.setText(getString(R.string.delete_single_page));
        deleteDialog.setContentView(contentView);
        contentView.findViewById(R.id.delete_dialog_layout_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.delete_dialog_layout_delete).setOnClickListener(this);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        layoutParams.width = PictureInfoActivity.this.getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(16f);
        layoutParams.bottomMargin = DensityUtil.dip2px(8f);
        contentView.setLayoutParams(layoutParams);
        deleteDialog.getWindow().setGravity(Gravity.BOTTOM);
        deleteDialog.getWindow().setWindowAnimations(R.style.BottomDialog);  //添加动画
        deleteDialog.show();
    }

    /**
     * Cancels both loads so that their handlers no longer touch this activity, and releases the
     * binding made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lineSubscription != null && !lineSubscription.isUnsubscribed()) {
            lineSubscription.unsubscribe();
        }
        if (pageSubscription != null && !pageSubscription.isUnsubscribed()) {
            pageSubscription.unsubscribe();
        }
        unbindService(serviceConnection);
    }


    /**
     * Editing needs a BLE device whose state is CONNECTED and a connect mode other than OFMODE. In
     * OFMODE a syncing tip is shown instead, and without a device a connect-first tip is shown.
     * Both dialogs have empty OK actions.
     */
    private void editPicture() {
        if (DigitizerApplication.getInstance().getConnectedDevice() != null
                && DigitizerApplication.getInstance().getConnectedDevice().getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED) {
            if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.OFMODE) {
                new com.adorkable.iosdialog.AlertDialog(this).builder().setTitle(getString(R.string.syncing_tip))
                        .setMsg(getString(R.string.sync_edit_tip)).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();
            } else {
                Intent intent = new Intent(this, RealTimeActivity.class);
                intent.putExtra("PICTUREBEAN", pictures.get(currentIndex));
                // Started with request code 0, and onActivityResult then reloads the edited page.
                startActivityForResult(intent, 0);
            }
        } else {
            new com.adorkable.iosdialog.AlertDialog(this).builder().setTitle(getString(R.string.deviceNoConected))
                    .setMsg(getString(R.string.edit_before_connect)).setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result, whatever the request or result code. The current page is read
        // again by id and replaced in both pictures and the adapter, so the edits show in the
        // pager.
        try {
            PictureBean pictureBean = DigitizerApplication.getInstance().getDbManager().findById(PictureBean.class, pictures.get(currentIndex).getId());
            pictures.set(currentIndex, pictureBean);
            pagerAdapter.setPicture(currentIndex, pictureBean);
        } catch (DbException e) {
            e.printStackTrace();
        }
        pagerAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only an intent with the EXPORT action shows the success toast. setIntent is not called,
        // so getIntent still returns the intent that started the activity.
        if (intent != null && "EXPORT".equals(intent.getAction())) {
            Toast.makeText(this, getString(R.string.export_success), Toast.LENGTH_LONG).show();
        }
    }
}
