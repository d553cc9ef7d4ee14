/*
 * Shows a live handwriting canvas for a pen device connected over Bluetooth, draws each point it
 * sends, and saves the writing as strokes and pages. onResume binds the Bluetooth and canvas
 * services. When the Bluetooth binding connects, the activity registers as a data listener and
 * writes the mode command. The device's "MODE+OL=OK" reply then reveals the paint view, loaded
 * with either the reopened picture's bitmap or a blank page. Each "AI+" point line is drawn and
 * collected, and a zero-pressure point closes the stroke, which goes to the canvas service as a
 * line. Saved lines are bundled into a picture on a page flip, by the auto-save timer, or on
 * leaving, with pictureBean and lines shared between the UI thread, service callbacks and the
 * timer thread.
 */
package com.alvenia.digitizer.ui.activity.settings;

import common.lib.android.util.tools.CollectionUtils;
import common.lib.android.util.tools.DateUtil;
import common.lib.android.util.tools.PreferenceUtil;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.canvas.AsyncCallbacks;
import com.alvenia.digitizer.pen.PointEventConverter;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.entity.local.UploadRecord;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.event.ProgressDismissEvent;
import com.alvenia.digitizer.event.SaveLineEvent;
import com.alvenia.digitizer.event.SavePictureEvent;
import com.alvenia.digitizer.event.SplitDoneEvent;
import com.alvenia.digitizer.service.BluetoothService;
import com.alvenia.digitizer.service.CanvasService;
import com.alvenia.digitizer.ui.base.BaseActivity;
import com.alvenia.digitizer.ui.custom.CustomRelativeLayout;
import com.alvenia.digitizer.util.ActivityCollector;
import com.alvenia.digitizer.util.DisplayUtil;
import com.alvenia.digitizer.util.PictureTitleUtil;
import com.alvenia.digitizer.util.ViewHelper;
import com.alvenia.digitizer.util.WallpaperUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Receives device lines through BluetoothService.DataListener and wallpaper taps through the
 * adapter's click listener, whose getSelectedId callback is answered from wallpaperId.
 */
@ContentView(R.layout.realtimeactivity_layout)
public class RealTimeActivity extends BaseActivity implements View.OnClickListener,
        BluetoothService.DataListener, WallpaperUtil.WallpaperViewAdapter.OnItemClickListener {

    /**
     * Turns each parsed PointBean into a MotionEvent for the paint view and picks the pen colour
     * for that point; one instance serves the whole screen.
     */
    private PointEventConverter pointProcessor = new PointEventConverter();

    @ViewInject(R.id.realtimeactivity_layout_back)
    private ImageButton backButton;

    @ViewInject(R.id.realtimeactivity_layout_toolbar)
    private Toolbar toolbar;

    @ViewInject(R.id.realtimeactivity_layout_guide_ly)
    private RelativeLayout guideLayout;

    @ViewInject(R.id.realtimeactivity_layout_SignaturePad_ly)
    private CustomRelativeLayout signaturePadLayout;

    @ViewInject(R.id.realtimeactivity_layout_WkPaintView)
    private WkPaintView paintView;

    @ViewInject(R.id.realtimeactivity_layout_title)
    private TextView titleText;

    @ViewInject(R.id.realtimeactivity_layout_smalltitle)
    private TextView smallTitleText;

    @ViewInject(R.id.real_handwriting_guide_icon)
    private ImageView guideIcon;

    @ViewInject(R.id.realtimectivity_layout_bottomBar_wallpaper)
    private ImageButton wallpaperButton;

    @ViewInject(R.id.realtimeactivity_layout_wallpaper_list)
    private RecyclerView wallpaperList;

    @ViewInject(R.id.realtimeactivity_layout_wallpaper_list_lt)
    private RelativeLayout wallpaperListLayout;

    private WallpaperUtil.WallpaperViewAdapter wallpaperAdapter;

    /**
     * Index into WallpaperUtil.WallpaperResources.wallpaperIds, taken from the "WALLPAPER_ID"
     * preference (default 0) or from a reopened picture, changed by setWallpaper and sent with
     * every picture save.
     */
    private int wallpaperId;

    private BluetoothService.LocalBinder bluetoothBinder;

    /**
     * Page number shown in the small title for new pages; it starts from
     * PictureTitleUtil.getPageCount for today's date title and grows by one on each flip, with
     * values under 10 padded, e.g. 7 shows as "07" and 12 as "12".
     */
    private int pageCount = 0;

    /**
     * Picture the current page is saved into; null means the page has no saved picture yet,
     * pictureCallback stores the bean the service returns, and a page flip sets it back to null so
     * the next page starts a new picture.
     */
    private PictureBean pictureBean;

    private Timer timer;

    /**
     * True when the screen was opened on an existing picture, in which case device page flips are
     * ignored.
     */
    private boolean hasPicture;

    /**
     * Set by finishWithSave so that pictureCallback closes the screen once the final picture save
     * succeeds.
     */
    private boolean exiting;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "PICTUREBEAN" extra is present only when an existing picture is reopened for further
        // writing.
        pictureBean = (PictureBean) getIntent().getSerializableExtra("PICTUREBEAN");
        if (pictureBean != null) {
            hasPicture = true;
        }

        initViews();
        // The "RealTime" flag defaults to true and is cleared at once, so the guide icon appears
        // only on the first opening of this screen.
        if (PreferenceUtil.getBoolean(RealTimeActivity.this, "RealTime", true)) {
            PreferenceUtil.putBoolean(RealTimeActivity.this, "RealTime", false);
            guideIcon.setVisibility(View.VISIBLE);
        }

        // With wallpapers off, the button, list and panel are all hidden and initViews never
        // creates wallpaperAdapter, so every later wallpaper path checks the same flag first.
        if (DigitizerApplication.getInstance().isUseWallpaper()) {
            wallpaperButton.setVisibility(View.VISIBLE);
            wallpaperList.setVisibility(View.VISIBLE);
        } else {
            wallpaperButton.setVisibility(View.GONE);
            wallpaperList.setVisibility(View.GONE);
            wallpaperListLayout.setVisibility(View.GONE);
        }

        // The timer starts before any service is bound; its task does nothing until lines holds at
        // least one saved stroke.
        startTimer();

    }

    /**
     * Replaces any running timer so only one AutoSaveTask is ever scheduled; it first runs 3000 ms
     * later and then every 30000 ms on the Timer's own thread.
     */
    private void startTimer() {
        if (timer != null) {
            stopTimer();
        }

        timer = new Timer();
        timer.schedule(new AutoSaveTask(), 3000, 30000);

    }

    /**
     * cancel stops further runs, purge drops the cancelled task and nulling the field makes a
     * second stop or a later startTimer work from a clean state.
     */
    private void stopTimer() {
        Log.e("HGL", "stopTimer. ");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Runs when the Bluetooth binding connects; in OFMODE it shows a non-cancelable dialog whose
     * OK finishes the screen without sending any mode command, otherwise it switches the app to
     * OLMODE and writes the online command.
     */
    private void onConnected() {
        if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.OFMODE) {
            try {
                new com.adorkable.iosdialog.AlertDialog(RealTimeActivity.this)
                        .builder()
                        .setTitle(getString(R.string.syncing_tip))
                        .setMsg(getString(R.string.sync_realtime_tip))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DigitizerApplication.getInstance().setConnectMode(ConnectMode.OLMODE);
            sendOnlineMode();
        }
    }

    private void sendOnlineMode() {
        // Posts the write on the EventBus for the Bluetooth side to send; the device's reply
        // arrives in onResponse, where "MODE+OL=ERR" resends this and "MODE+OL=OK" opens the
        // canvas.
        BleWriteEvent bleWriteEvent = new BleWriteEvent(BluetoothAction.WRITE);
        bleWriteEvent.setData("AI+MODE=1\r\n".getBytes());
        EventBus.getDefault().post(bleWriteEvent);
    }

    private void sendOfflineMode() {
        // Clears the "OLTYPE" flag that the "MODE+OL=OK" reply set, then writes the offline
        // command; onResponse ignores the "MODE+OFF" replies.
        PreferenceUtil.putBoolean(RealTimeActivity.this, "OLTYPE", false);
        BleWriteEvent bleWriteEvent = new BleWriteEvent(BluetoothAction.WRITE);
        bleWriteEvent.setData("AI+MODE=0\r\n".getBytes());
        EventBus.getDefault().post(bleWriteEvent);
    }

    /**
     * init WkPaintView and others.
     */

    private void initViews() {
        setSupportActionBar(toolbar);
        // The toolbar's own title is hidden because titleText and smallTitleText show the date and
        // page number instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        backButton.setOnClickListener(this);
        guideIcon.setOnClickListener(this);
        signaturePadLayout.setOnClickListener(this);
        if (DigitizerApplication.getInstance().isUseWallpaper()) {
            wallpaperButton.setOnClickListener(this);

            // The preference gives the default wallpaper for new pages, while a reopened picture
            // keeps the wallpaper it was saved with.
            wallpaperId = PreferenceUtil.getInt(RealTimeActivity.this, "WALLPAPER_ID", 0);

            if (pictureBean != null) {
                wallpaperId = pictureBean.getWallpaperId();
            }

            // wallpaperId is used directly as an array index, so it must stay within the bounds of
            // wallpaperIds.
            paintView.setBackgroundResource(WallpaperUtil.WallpaperResources.wallpaperIds[wallpaperId]);
            wallpaperAdapter = new WallpaperUtil.WallpaperViewAdapter(this, 0, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(RealTimeActivity.this, LinearLayoutManager.HORIZONTAL, false);
            wallpaperList.setAdapter(wallpaperAdapter);
            wallpaperList.setLayoutManager(linearLayoutManager);
            wallpaperList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Spacing around each wallpaper thumbnail in pixels: 12 on the left and right,
                    // 10 on top and none below.
                    outRect.set(12, 10, 12, 0);
                }
            });

        }
        ViewHelper.configure(paintView);

        // A reopened picture titles the screen with its creation time and page number from
        // PictureTitleUtil, while a new page uses today's date in DATE_FORMAT and derives
        // pageCount from that date.
        if (pictureBean != null) {
            String pictureTitle = PictureTitleUtil.getPageNumber(pictureBean, pictureBean.getPictureCreateTime());
            titleText.setText(pictureBean.getPictureCreateTime());
            smallTitleText.setText(getString(R.string.note_txt) + pictureTitle);
        } else {
            String pictureTitle = DateUtil.getCurrentDate(DateUtil.DATE_FORMAT);
            pageCount = PictureTitleUtil.getPageCount(pictureTitle);
            titleText.setText(pictureTitle);
            if (pageCount < 10) {
                smallTitleText.setText(getString(R.string.note_txt) + '0' + pageCount);
            } else {
                smallTitleText.setText(getString(R.string.note_txt) + pageCount);
            }
        }

        // The paint view gets the fixed pad size from DisplayUtil, the same size as the blank
        // bitmap made for a new page, and is centred in its parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtil.getPadWidth(), DisplayUtil.getPadHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        paintView.setLayoutParams(layoutParams);

    }

    @Override
    public void onClick(View v) {
        // Back saves and leaves, the guide icon hides itself, a tap on the pad area closes the
        // wallpaper panel, and the wallpaper button opens or closes it.
        switch (v.getId()) {

            case R.id.realtimeactivity_layout_back:
                finishWithSave();
                break;

            case R.id.real_handwriting_guide_icon:
                guideIcon.setVisibility(View.GONE);
                break;

            case R.id.realtimeactivity_layout_SignaturePad_ly:
                toggleWallpaperPanel(true);
                break;

            case R.id.realtimectivity_layout_bottomBar_wallpaper:
                toggleWallpaperPanel(false);
                break;

            default:
                break;
        }
    }

    /**
     * With forcedismiss true the panel is always hidden and the back button restored; with false
     * the panel's visibility flips, and the back button goes INVISIBLE, keeping its space, while
     * the panel is open.
     */
    private void toggleWallpaperPanel(boolean forcedismiss) {
        if (DigitizerApplication.getInstance().isUseWallpaper()) {
            wallpaperAdapter.notifyDataSetChanged();
            if (forcedismiss) {
                wallpaperListLayout.setVisibility(View.GONE);
                if (backButton.getVisibility() != View.VISIBLE) {
                    backButton.setVisibility(View.VISIBLE);
                }
                return;
            }

            if (wallpaperListLayout.getVisibility() == View.GONE) {
                wallpaperListLayout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
            } else {
                wallpaperListLayout.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stroke state. points holds the current stroke and lineCounter counts finished strokes, both
     * touched only on the UI thread. lines holds the saved strokes not yet bundled into a picture:
     * the canvas service's thread adds to it and the UI thread and the auto-save timer empty it,
     * so it is used under its own lock.
     */
    boolean pointPending = false;
    List<PointBean> points = new ArrayList<>();
    List<LineBean> lines = new ArrayList<>();
    /**
     * Counted modulo 50: every 50th closed stroke also sends a bitmap snapshot, and a reopened
     * picture restarts the count from its saved line count so the cycle carries on.
     */
    AtomicInteger lineCounter = new AtomicInteger(0);

    @Override
    public void onResponse(final BleResponseEvent bleEvent) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bleEvent.getResponse().equals("MODE+OL=OK")) {
                    guideLayout.setVisibility(View.GONE);
                    paintView.setVisibility(View.VISIBLE);
                    PreferenceUtil.putBoolean(RealTimeActivity.this, "OLTYPE", true);

                    // A reopened picture's file is loaded from the app's files directory, with the
                    // file's MD5 as the Glide signature so an updated file is not served from
                    // Glide's cache; if hashing fails, the current time is used, which never
                    // matches an earlier entry.
                    if (pictureBean != null) {
                        loadingDialog.show();
                        String bitmapMD5;
                        long now = System.currentTimeMillis();
                        try {
                            bitmapMD5 = org.xutils.common.util.MD5.md5(new File(getFilesDir().getAbsolutePath() + File.separator + pictureBean.getPictureName()));
                        } catch (IOException e) {
                            e.printStackTrace();
                            bitmapMD5 = now + "";
                        }

                        Glide.with(RealTimeActivity.this)
                                .load(getFilesDir().getAbsolutePath() + File.separator + pictureBean.getPictureName())
                                .asBitmap()
                                .signature(new StringSignature(bitmapMD5))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        try {
                                            loadingDialog.dismiss();
                                            paintView.loadBitmap(resource);
                                            // For example 73 saved lines give 73 % 50 = 23, so 27
                                            // more strokes reach 50 and trigger the next bitmap
                                            // save.
                                            lineCounter.set(pictureBean.getLines(DigitizerApplication.getInstance().getDbManager()).size() % 50);
                                            if (!resource.isRecycled()) {
                                                resource.recycle();
                                            }
                                            resource.recycle();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    } else {
                        // init page
                        Bitmap bitmap = Bitmap.createBitmap(DisplayUtil.getPadWidth(), DisplayUtil.getPadHeight(), Bitmap.Config.ARGB_4444);
                        // createBitmap returns fully transparent pixels, so a new page starts
                        // empty at pad size with the wallpaper showing through.
                        paintView.loadBitmap(bitmap);
                        Log.e("HGL", "run: WkPaintView right : " + DisplayUtil.getPadWidth() + "  " + DisplayUtil.getPadHeight());
                        Log.e("HGL", "run: WkPaintView " + paintView.getWidth() + "  " + paintView.getHeight());
                    }

                } else if (bleEvent.getResponse().equals("MODE+OL=ERR")) {
                    // An error reply is retried by writing the same online command again.
                    sendOnlineMode();
                } else if (bleEvent.getResponse().equals("MODE+OFF=OK") || bleEvent.getResponse().equals("MODE+OFF=ERR")) {
                    // 离线模式的应答无需处理
                } else if (bleEvent.getResponse().equals("AI+FLIP")) {
                    // 翻页: 保存当前页, 更新页码, 清空画板并应答设备
                    if (hasPicture) {
                        // When an existing picture is open the flip is dropped and no "FLIP=OK"
                        // acknowledgement is written.
                        return;
                    }
                    // Order matters: stopping the timer keeps AutoSaveTask from saving the old
                    // page meanwhile, and pictureBean is nulled so that later saves start a new
                    // picture. savePicture takes the bitmap before clearAll wipes the view, and
                    // pictureCallback restarts the timer only when the service returns a null
                    // bean.
                    stopTimer();
                    PictureBean oldPicture = pictureBean;
                    pictureBean = null;
                    savePicture(oldPicture, true);
                    pageCount++;
                    if (pageCount < 10) {
                        smallTitleText.setText(getString(R.string.note_txt) + '0' + pageCount);
                    } else {
                        smallTitleText.setText(getString(R.string.note_txt) + pageCount);
                    }
                    paintView.clearAll();
                    BleWriteEvent bleWriteEvent = new BleWriteEvent(BluetoothAction.WRITE);
                    bleWriteEvent.setData("FLIP=OK\r\n".getBytes());
                    EventBus.getDefault().post(bleWriteEvent);

                } else if (bleEvent.getResponse().startsWith("AI+") && (bleEvent.getResponse().contains(","))) {
                    Log.e("HGL", "onMessageEvent: realtimeActivity event: " + bleEvent.getResponse());
                    // Only lines that start with "AI+" and contain a comma reach here; the prefix
                    // is removed and the rest trimmed before PointBean.obtain parses it, and a
                    // null result means the line could not be used and is dropped.
                    final PointBean pointBean = PointBean.obtain(bleEvent.getResponse().replace("AI+", "").trim());
                    if (pointBean == null) {
                        return;
                    }

                    // Points with non-zero pressure join the current stroke and mark it pending.
                    if (pointBean.getRealP() != 0) {
                        points.add(pointBean);
                        pointPending = true;
                    }

                    // Every parsed point, including zero-pressure ones, is offered to the paint
                    // view; a null event from the converter means the point is not drawn.
                    MotionEvent ev = pointProcessor.toMotionEvent(pointBean);
                    if (ev != null) {
                        // 根据点数据设置笔的颜色
                        paintView.setPenColor(pointProcessor.getPenColor(pointBean));
                        paintView.onBluetoothDeviceDataReceived(ev);
                        paintView.invalidate();
                    }

                    // A point with zero pressure ends the stroke only when pending points exist,
                    // so zero-pressure points after a pen-up or before the first pressured point
                    // are ignored. The closing point is stored too, so every saved line ends with
                    // a zero-pressure point.
                    if (pointBean.getRealP() == 0 && pointPending) {
                        pointPending = false;
                        points.add(pointBean);
                        lineCounter.incrementAndGet();
                        // Saves the closed stroke; the bitmap goes along only when the new count
                        // is a multiple of 50, e.g. going from 49 to 50 gives 50 % 50 == 0 and
                        // true.
                        saveLines(lineCounter.get() % 50 == 0);
                    }
                }
            }
        });
    }

    /**
     * Keeps the canvas service binder through which saveLines and savePicture send their work.
     */
    ServiceConnection canvasConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            canvasBinder = (CanvasService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Called when the canvas service finishes a stroke save; the saved LineBean is added to lines
     * under its lock so the next picture save includes it, while a failure is only logged and that
     * stroke joins no picture.
     */
    AsyncCallbacks.ResultCallback<LineBean> lineCallback = new AsyncCallbacks.ResultCallback<LineBean>() {

        @Override
        public void onSuccess(LineBean lineBean) {
            synchronized (lines) {
                lines.add(lineBean);
            }
            Log.v("HGL", "success: " + lineBean.getId());
        }

        @Override
        public void onFailure(Exception e) {
            Log.v("HGL", "failed: " + e.getMessage());
        }

        @Override
        public void onStart() {

        }
    };

    /**
     * Stores the returned bean as the current picture so later auto-saves target it, and closes
     * the screen when exiting. It records "UPDATE_TIME", then ensures the picture's UploadRecord
     * exists with both bin and picture flags false, creating one or resetting an existing record.
     */
    AsyncCallbacks.ResultCallback<PictureBean> pictureCallback = new AsyncCallbacks.ResultCallback<PictureBean>() {

        @Override
        public void onSuccess(PictureBean bean) {
            Log.e("HGL", "success: 保存成功的回调");
            pictureBean = bean;
            if (bean == null) {
                startTimer();
            }
            if (exiting) {
                setResult(RESULT_CANCELED);
                ActivityCollector.finishActivity(RealTimeActivity.class);
                EventBus.getDefault().post(new SplitDoneEvent());
            }
            PreferenceUtil.putLong(RealTimeActivity.this, "UPDATE_TIME", System.currentTimeMillis());
            if (bean != null) {
                try {
                    UploadRecord uploadRecord = DigitizerApplication.getInstance()
                            .getDbManager()
                            .selector(UploadRecord.class)
                            .where("pictureId", "=", bean.getId())
                            .findFirst();
                    if (uploadRecord == null) {
                        UploadRecord record = new UploadRecord();
                        record.setPictureId(bean.getId());
                        record.setBin(false);
                        record.setPicture(false);
                        DigitizerApplication.getInstance().getDbManager().save(record);
                    } else {
                        uploadRecord.setBin(false);
                        uploadRecord.setPicture(false);
                        DigitizerApplication.getInstance().getDbManager().update(uploadRecord);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            Log.v("HGL", "failed: " + e.getMessage());
        }

        @Override
        public void onStart() {
        }
    };

    /**
     * Set by canvasConnection once the canvas service binds.
     */
    private CanvasService.LocalBinder canvasBinder;

    /**
     * Sends the finished stroke as a copy because points is cleared right after and reused for the
     * next stroke; with savePictureBitmap the paint view's current bitmap travels with it,
     * otherwise null.
     */
    private void saveLines(boolean savePictureBitmap) {
        Log.e("HGL", "saveLine: " + savePictureBitmap + " " + lineCounter);
        ArrayList<PointBean> pointsCopy = new ArrayList<>(points);
        if (savePictureBitmap) {
            canvasBinder.getService().saveLine(new SaveLineEvent(pointsCopy, paintView.saveBitmap(), true, lineCallback));
        } else {
            canvasBinder.getService().saveLine(new SaveLineEvent(pointsCopy, null, false, lineCallback));
        }

        points.clear();
    }

    /**
     * Bundles every line saved since the previous picture save with the current bitmap and
     * wallpaperId; bean is the picture to update or null for a new one, and pageTurn marks a flip.
     * Callers are the UI thread on a flip or exit and AutoSaveTask on the timer thread.
     */
    private void savePicture(PictureBean bean, boolean pageTurn) {
        // A copy is handed over because lines is cleared right after, under the same lock. Lines
        // that arrive later go to the next save.
        synchronized (lines) {
            ArrayList<LineBean> linesCopy = new ArrayList<>(lines);
            canvasBinder.getService().savePicture(new SavePictureEvent(bean, linesCopy, paintView.saveBitmap(), wallpaperId, pageTurn, pictureCallback));
            lines.clear();
        }
    }


    /**
     * Registers this activity as the service's data listener, so device replies reach onResponse,
     * and then starts the mode handshake in onConnected.
     */
    private ServiceConnection bluetoothConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothBinder = (BluetoothService.LocalBinder) service;
            bluetoothBinder.getService().addListener(RealTimeActivity.this);
            onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Changes the wallpaper of the current page; an already saved picture has its new id written
     * to the database at once, while a new page carries it into its first picture save through
     * wallpaperId.
     */
    private void setWallpaper(int id) {
        if (DigitizerApplication.getInstance().isUseWallpaper()) {
            wallpaperId = id;
            if (pictureBean != null) {
                pictureBean.setWallpaperId(id);
                try {
                    DigitizerApplication.getInstance().getDbManager().update(pictureBean);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            paintView.setBackgroundResource(WallpaperUtil.WallpaperResources.wallpaperIds[id]);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Glide's memory cache is cleared, and the listener is removed before unbinding so the
        // Bluetooth service no longer calls this activity.
        Glide.get(this).clearMemory();
        // A screen closed without finishWithSave ends its auto-save here.
        stopTimer();
        bluetoothBinder.getService().removeListener(this);
        unbindService(bluetoothConnection);
        unbindService(canvasConnection);
    }

    @Override
    public void onBackPressed() {
        finishWithSave();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both services are bound on every resume; BIND_AUTO_CREATE starts a service if it is not
        // yet running.
        Intent bluetoothIntent = new Intent(RealTimeActivity.this, BluetoothService.class);
        bindService(bluetoothIntent, bluetoothConnection, BIND_AUTO_CREATE);

        Intent canvasIntent = new Intent(RealTimeActivity.this, CanvasService.class);
        bindService(canvasIntent, canvasConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onItemClick(View itemView, int position) {
        setWallpaper(position);
        wallpaperAdapter.notifyDataSetChanged();
    }

    @Override
    public int getSelectedId() {
        return wallpaperId;
    }

    /**
     * Runs on the Timer thread and saves only when strokes have arrived since the last picture
     * save, so idle periods make no saves; it passes the current pictureBean, null before the
     * first save, which the callback then replaces.
     */
    private class AutoSaveTask extends TimerTask {
        @Override
        public void run() {
            if (!CollectionUtils.isEmpty(lines)) {
                Log.e("HGL", "run: auto save the picture.");
                savePicture(pictureBean, false);
            }
        }
    }

    /**
     * On the main thread: a disconnect saves, leaves and shows the disconnect dialog, an error
     * state saves and leaves, and all other states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ConnectionStateEvent connectionEvent) {
        if (!connectionEvent.isError()) {
            switch (connectionEvent.getState()) {
                case DISCONNECTED:
                    finishWithSave();
                    showDisconnectDialog();
                    break;
                default:
                    break;
            }
        } else {
            finishWithSave();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ProgressDismissEvent event) {
        sendOnlineMode();
    }

    /**
     * Its OK button closes this screen through ActivityCollector; any exception while building or
     * showing the dialog is printed and otherwise ignored.
     */
    private void showDisconnectDialog() {
        try {
            new com.adorkable.iosdialog.AlertDialog(RealTimeActivity.this)
                    .builder()
                    .setTitle(getString(R.string.deviceNoConected))
                    .setMsg(getString(R.string.bleNoFindHint))
                    .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCollector.finishActivity(RealTimeActivity.class);
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops auto-save, writes the offline command and marks exiting. With pending lines the screen
     * is closed later by pictureCallback once that save succeeds; with none it closes at once with
     * RESULT_CANCELED and a SplitDoneEvent. Either way the app's connect mode returns to NORMAL.
     */
    private void finishWithSave() {
        Log.e("HGL", "saveDataWhenFinish: ");
        stopTimer();
        // 如果当前有未保存的脏数据, 进行图片保存
        sendOfflineMode();
        exiting = true;
        Log.e("HGL", "saveDataWhenFinish: " + lines.isEmpty());
        if (!lines.isEmpty()) {
            savePicture(pictureBean, false);
        } else {
            setResult(RESULT_CANCELED);
            ActivityCollector.finishActivity(RealTimeActivity.class);
            EventBus.getDefault().post(new SplitDoneEvent());
        }

        // 恢复普通连接模式
        DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
    }
}
