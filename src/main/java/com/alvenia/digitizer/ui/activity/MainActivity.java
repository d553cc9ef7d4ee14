/*
 * Drives the main screen: a grid of stored pictures grouped by creation time, with select, export,
 * delete and merge, plus the Bluetooth scan, connect and offline page-sync exchange with a device.
 * Commands go out as CR LF-ended text in BleWriteEvents on EventBus, and replies come back as
 * BleResponseEvents, dispatched by prefix; a sync runs AI+PAGE, PAGE=n, AI+DATAINFO, the date,
 * size and CRC lines, AI+GETPAGE, the data, a length and CRC32 check, a save, AI+CHECK, then
 * AI+PAGE again. The counters receivedPage, totalPages, syncIndex and retryCount, plus pageInfo
 * and the mode held in DigitizerApplication, carry state between replies. Delete, merge and save
 * run as tasks on the bound CanvasService, whose callbacks reload the list by posting
 * SplitDoneEvent.
 */
package com.alvenia.digitizer.ui.activity;

import common.lib.android.util.tools.CollectionUtils;
import common.lib.android.util.tools.DateUtil;
import common.lib.android.util.tools.PreferenceUtil;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adorkable.iosdialog.AlertDialog;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.canvas.AsyncCallbacks;
import com.alvenia.digitizer.pen.PointEventConverter;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.entity.local.OfPageInfo;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.event.BluetoothStateEvent;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.event.DeletePageEvent;
import com.alvenia.digitizer.event.MergePicturesEvent;
import com.alvenia.digitizer.event.ProgressDismissEvent;
import com.alvenia.digitizer.event.SavePageEvent;
import com.alvenia.digitizer.event.ScanResultEvent;
import com.alvenia.digitizer.event.SplitDoneEvent;
import com.alvenia.digitizer.event.UploadEvent;
import com.alvenia.digitizer.receiver.BluetoothStateReceiver;
import com.alvenia.digitizer.service.CanvasService;
import com.alvenia.digitizer.ui.activity.guide.GuideSelectDeviceActivity;
import com.alvenia.digitizer.ui.activity.settings.RealTimeActivity;
import com.alvenia.digitizer.ui.activity.settings.SettingsActivity;
import com.alvenia.digitizer.ui.activity.settings.UpdateFirmwareActivity;
import com.alvenia.digitizer.ui.adapter.PictureGridAdapter;
import com.alvenia.digitizer.ui.base.BaseActivity;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.DeviceInfo;
import com.alvenia.digitizer.util.DisplayUtil;
import com.alvenia.digitizer.util.ExportUtil;
import com.alvenia.digitizer.util.ImageEncoder;
import com.alvenia.digitizer.util.ViewHelper;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.LogUtil;
import org.xutils.db.table.DbModel;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import pub.devrel.easypermissions.EasyPermissions;

@ContentView(R.layout.mainactivity_layout)
public class MainActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks
{
    @ViewInject(R.id.mainactivity_layout_ly)
    private RelativeLayout rootLayout;
    @ViewInject(R.id.mainactivity_layout_toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.mainactivity_layout_edit)
    private ImageButton editButton;
    @ViewInject(R.id.mainactivity_layout_settings)
    private ImageButton settingsButton;
    @ViewInject(R.id.mainactivity_layout_guide_start)
    private Button guideStartButton;
    @ViewInject(R.id.mainactivity_layout_type)
    private TextView typeText;
    @ViewInject(R.id.mainactivity_layout_guide_ly)
    private RelativeLayout guideLayout;
    @ViewInject(R.id.mainactivity_layout_cancel)
    private ImageButton cancelButton;
    @ViewInject(R.id.mainactivity_layout_logo_ly)
    private LinearLayout logoLayout;
    @ViewInject(R.id.mainactivity_layout_bottomBar)
    private RelativeLayout bottomBar;
    @ViewInject(R.id.mainactivity_layout_bottomBar_export)
    private ImageButton exportButton;
    @ViewInject(R.id.mainactivity_layout_bottomBar_combine)
    private ImageButton combineButton;
    @ViewInject(R.id.mainactivity_layout_bottomBar_delete)
    private ImageButton deleteButton;
    @ViewInject(R.id.mainactivity_layout_signaturePad_ly)
    private RelativeLayout signaturePadLayout;
    @ViewInject(R.id.mainactivity_layout_addPage)
    private ImageButton addPageButton;
    /**
     * Temporary pad for merging; mergeSelectedPictures attaches it to signaturePadLayout and hands
     * it to CanvasService inside the MergePicturesEvent, and mergeCallback detaches it again.
     */
    private WkPaintView signaturePad;
    /**
     * Hidden pad created for each page of an offline sync when PAGE= reports a positive count;
     * saveCallback detaches it once that page is saved. Each new page replaces the reference, so
     * only the latest pad is reachable from here.
     */
    private WkPaintView pageSignaturePad;
    /**
     * Bottom-sheet dialogs rebuilt by showDeleteDialog and showMergeDialog on each open; onClick
     * dismisses them from their own buttons, so they exist whenever those ids can be clicked.
     */
    private Dialog deleteDialog;
    private Dialog mergeDialog;
    @ViewInject(R.id.mainactivity_layout_list)
    private StickyGridHeadersGridView pictureGrid;
    /**
     * Set in onServiceConnected; it stays null until the asynchronous bind started in onCreate
     * completes, and deleteSelectedPictures, mergeSelectedPictures and sendPageData all call
     * getService() on it.
     */
    private CanvasService.LocalBinder canvasBinder;
    /**
     * Kept so a repeated AI+LOWP reply closes the previous low-battery dialog before showing a new
     * one, rather than stacking them.
     */
    private AlertDialog lowBatteryDialog;
    /**
     * Shared by startScan, handleScanError and onBluetoothStateEvent: each new "turn on Bluetooth"
     * dialog first dismisses the old one, and a STATE_ON event dismisses whichever is showing.
     */
    private AlertDialog bluetoothDialog;
    /**
     * Registered for ACTION_STATE_CHANGED in onCreate and unregistered in onDestroy; the two calls
     * must stay paired.
     */
    private BluetoothStateReceiver stateReceiver;
    /**
     * Replaced with a new instance each time a positive PAGE= count starts a page transfer.
     */
    private PointEventConverter pageConverter;
    /**
     * 是否正在进行固件升级
     */
    private boolean updatingFirmware = false;
    /**
     * 是否在前台
     */
    private boolean resumed = true;

    /**
     * The permission check runs before initViews and may start a scan at once when all permissions
     * are already held. The bind uses BIND_AUTO_CREATE, so CanvasService is created if needed, but
     * canvasBinder only arrives later through serviceConnection, not before this method returns.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkPermissions();
        initViews();
        stateReceiver = new BluetoothStateReceiver();
        // Only adapter on/off transitions are filtered for here; scan results and connection
        // changes reach this screen as EventBus events instead.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
        Intent serviceIntent = new Intent(this, CanvasService.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Undoes the bind and the receiver registration from onCreate; cancelling dataInfoTimer drops
     * its pending task, which would otherwise call requestDataInfo and post AI+DATAINFO after this
     * screen is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unbindService(serviceConnection);
        unregisterReceiver(stateReceiver);
        if (dataInfoTimer != null)
        {
            dataInfoTimer.cancel();
        }
    }

    /**
     * Coarse location, storage write and camera are checked as one set; if any is missing all
     * three are requested with request code 0, and the answer arrives in onPermissionsGranted or
     * onPermissionsDenied, both of which can start a scan.
     */
    private void checkPermissions()
    {
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms))
        {
            // Already have permission, do the thing
            startScan();
        }
        else
        {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.quest_permission_tip), 0, perms);
        }
    }

    /**
     * Wires the buttons to onClick, sizes the drawing pad after layout, and sets up the picture
     * grid, whose adapter receives the same pictures list that onQueryDataEvent fills.
     */
    private void initViews()
    {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        settingsButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        guideStartButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        combineButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addPageButton.setOnClickListener(this);
        // Posted so it runs after the first layout pass, when the root layout reports its real
        // width and height; read directly during onCreate they would still be 0.
        rootLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                float density = getResources().getDisplayMetrics().density;
                // The fixed 102 dp top area converted to pixels and rounded, e.g. density 2.0
                // gives 204.5, cast to 204.
                int topViewHeight = (int) (102 * density + 0.5f);
                int parentWidth = rootLayout.getWidth();
                Log.e("JQX", "run: " + parentWidth + " " + rootLayout.getHeight());
                int heightAvailable = (rootLayout.getHeight() - topViewHeight);
                float layoutRatio = (float) heightAvailable / parentWidth;
                // Stored DEVICE_TP_HEIGHT over DEVICE_TP_WIDTH, about 1.398 with the 1510 and 1080
                // defaults; the float cast on the first value keeps the int division from
                // truncating to 1.
                float padHeightRatio = (float) PreferenceUtil.getInt(MainActivity.this,
                        "DEVICE_TP_HEIGHT", 1510) / PreferenceUtil.getInt(MainActivity.this,
                        "DEVICE_TP_WIDTH", 1080);
                // Fits the pad into the free area while keeping the device ratio. Example: 1080 px
                // wide with 1800 px free gives 1.667 > 1.398, so the pad is 1080 wide and about
                // 1510 high; with 1400 px free the ratio is 1.296, so the pad is 1400 high and
                // 1001 wide.
                if (layoutRatio > padHeightRatio)
                {
                    DisplayUtil.setPadWidth(MainActivity.this, parentWidth);
                    DisplayUtil.setPadHeight(MainActivity.this, (int) (parentWidth * padHeightRatio));
                }
                else
                {
                    DisplayUtil.setPadHeight(MainActivity.this, heightAvailable);
                    DisplayUtil.setPadWidth(MainActivity.this, (int) (heightAvailable / padHeightRatio));
                }
                Log.e("JQX", "run: " + density + "  " + DisplayUtil.getPadWidth() + " " + DisplayUtil
                        .getPadHeight() + " " + layoutRatio + " " + padHeightRatio);
            }
        });
        // Three columns on large screens, two otherwise.
        pictureGrid.setNumColumns(DigitizerApplication.getInstance().isLargeScreen() ? 3 : 2);
        pictureAdapter = new PictureGridAdapter(this);
        pictureGrid.setAdapter(pictureAdapter);
        // Outside edit mode a tap opens PictureInfoActivity with the position as INDEX; inside it
        // the tap toggles that picture's selection and keeps selectedCount and the bottom-bar
        // buttons in step.
        pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (editMode)
                {
                    try
                    {
                        // pictures is the same list handed to the adapter in onQueryDataEvent, so
                        // the grid position indexes it directly; any exception during the toggle
                        // is only printed.
                        pictures.get(position).setSelected(!pictures.get(position).isSelected());
                        if (pictures.get(position).isSelected())
                        {
                            deleteButton.setImageResource(R.drawable.detail_delete_selector);
                            exportButton.setImageResource(R.drawable.detail_export_selector);
                            deleteButton.setEnabled(true);
                            exportButton.setEnabled(true);
                            selectedCount++;
                            // Merging needs at least two selected pictures, so the merge button
                            // becomes clickable on the second selection.
                            if (selectedCount >= 2)
                            {
                                combineButton.setClickable(true);
                                combineButton.setImageResource(R.drawable.detail_combine_selector);
                            }
                        }
                        else
                        {
                            selectedCount--;
                            // Dropping below two disables merge again; reaching zero also disables
                            // delete and export, so those buttons only act on a non-empty
                            // selection.
                            if (selectedCount < 2)
                            {
                                combineButton.setImageResource(R.mipmap.details_combine_pressed);
                                combineButton.setClickable(false);
                            }
                            if (selectedCount <= 0)
                            {
                                deleteButton.setEnabled(false);
                                exportButton.setEnabled(false);
                                deleteButton.setImageResource(R.mipmap.detail_delete_pressed);
                                exportButton.setImageResource(R.mipmap.detail_export_pressed);
                            }
                        }
                        pictureAdapter.notifyDataSetChanged();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Intent intent = new Intent(MainActivity.this, PictureInfoActivity.class);
                    intent.putExtra("INDEX", position);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * resumed is read by the PAGE= handler so the firmware update screen is only opened while this
     * screen is in front.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    /**
     * Normalises the connection mode held by DigitizerApplication, then refreshes the status label
     * and the picture list. A null mode becomes NORMAL; a PAIRMODE still set here is also turned
     * into NORMAL, and the power request and clock sync are sent straight away.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
        if (DigitizerApplication.getInstance().getConnectMode() == null)
        {
            LogUtil.d("---------");
            DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
        }
        if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.PAIRMODE)
        {
            LogUtil.d("---------");
            DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
            requestPower();
            syncDeviceClock();
        }
        // With no device at all the label shows the unconnected text, and a scan starts unless the
        // permission-settings dialog is still waiting for the user.
        if (DigitizerApplication.getInstance().getConnectedDevice() == null)
        {
            connecting = false;
            typeText.setVisibility(View.VISIBLE);
            typeText.setText(R.string.unConnect);
            if (!awaitingSettingsReturn)
            {
                startScan();
            }
        }
        else if (DigitizerApplication.getInstance().getConnectedDevice().getConnectionState() != RxBleConnection
                .RxBleConnectionState.CONNECTED)
        {
            connecting = false;
            typeText.setVisibility(View.VISIBLE);
            typeText.setText(R.string.unConnect);
        }
        // Posting SplitDoneEvent reloads the list through onQueryDataEvent; it is skipped in edit
        // mode so the current selection is kept.
        if (!pictureAdapter.isEditMode())
        {
            EventBus.getDefault().post(new SplitDoneEvent());
        }
        // After a DB upgrade the stored PNGs are cropped on a worker thread, once the pad is sized
        // (posted behind initViews' sizing). The loading dialog is shown and hidden on the UI
        // thread, and the flag is cleared only when the work ends.
        if (DigitizerApplication.isDbUpgraded())
        {
            rootLayout.post(() -> new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!loadingDialog.isShowing())
                            {
                                loadingDialog.show();
                            }
                        }
                    });
                    // Runs on the worker thread between the two UI posts, so the loading dialog
                    // stays up for the whole crop.
                    refreshPictureFiles();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (loadingDialog.isShowing())
                            {
                                loadingDialog.dismiss();
                            }
                            DigitizerApplication.setDbUpgraded(false);
                        }
                    });
                }
            }).start());
        }
    }

    /**
     * Rewrites every file in the app's private files directory whose name ends in "png", keeping
     * only the top-left region the size of the pad computed in initViews. Example: a 1080 by 1800
     * image with a 1080 by 1510 pad is cut to 1080 by 1510 from (0, 0). An IOException from
     * reading or saving one file is logged and the loop moves on to the next.
     */
    private void refreshPictureFiles()
    {
        File filesDir = getFilesDir();
        if (filesDir.isDirectory())
        {
            File[] files = filesDir.listFiles();
            for (File file : files)
            {
                if (file.getName().endsWith("png"))
                {
                    try
                    {
                        Bitmap src = BitmapFileUtil.readBitmap(file.getAbsolutePath());
                        Bitmap cropped = Bitmap.createBitmap(src, 0, 0, DisplayUtil.getPadWidth(), DisplayUtil
                                .getPadHeight());
                        BitmapFileUtil.saveBitmap(cropped, file.getAbsolutePath());
                    }
                    catch (IOException e)
                    {
                        Log.e("JQX", "initPicture: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Flat list of every non-deleted picture, group after group; the adapter shows this list and
     * the selection flags live in its beans, and it is rebuilt on each SplitDoneEvent outside edit
     * mode.
     */
    private List<PictureBean> pictures = new ArrayList<>();
    private PictureGridAdapter pictureAdapter = null;
    /**
     * Mirrors the adapter's edit mode; change it only through setEditMode so the toolbar, bottom
     * bar and adapter stay in step.
     */
    private boolean editMode = false;

    /**
     * Rebuilds pictures from the database: one query finds the distinct pictureCreateTime values,
     * newest first, then one query per value loads that group's non-deleted pictures ordered by
     * pictureTime and then updateTime, newest first. The call does nothing in edit mode, so a
     * refresh cannot wipe a selection in progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryDataEvent(SplitDoneEvent queryDataEvent)
    {
        if (!editMode)
        {
            pictures.clear();
            try
            {
                List<DbModel> timeList = DigitizerApplication.getInstance().getDbManager().selector
                        (PictureBean.class).groupBy("pictureCreateTime").orderBy
                        ("pictureCreateTime", true).findAll();
                if (!CollectionUtils.isEmpty(timeList))
                {
                    // Example: three distinct creation times give three groups whose pictures get
                    // type 0, 1 and 2 in that order, appended to pictures one group after another.
                    for (int i = 0; i < timeList.size(); i++)
                    {
                        // 得到每个group
                        String createTime = timeList.get(i).getString("pictureCreateTime");
                        List<PictureBean> everyGroupPictures = DigitizerApplication.getInstance()
                                .getDbManager().selector(PictureBean.class).where("pictureCreateTime", "=", createTime)
                                .and("isDelete",
                                        "=", false).orderBy("pictureTime", true).orderBy
                                        ("updateTime", true).findAll();
                        // 分组打标签
                        for (int j = 0; j < everyGroupPictures.size(); j++)
                        {
                            everyGroupPictures.get(j).setType(i);
                        }
                        pictures.addAll(everyGroupPictures);
                    }
                }
                // An empty result swaps the grid for the guide layout; a non-empty one shows the
                // grid and posts UploadEvent(2).
                pictureAdapter.setPictures(pictures);
                pictureAdapter.notifyDataSetChanged();
                if (pictureAdapter.getCount() == 0)
                {
                    pictureGrid.setVisibility(View.INVISIBLE);
                    guideLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    pictureGrid.setVisibility(View.VISIBLE);
                    guideLayout.setVisibility(View.INVISIBLE);
                    EventBus.getDefault().post(new UploadEvent(2));
                }
            }
            catch (DbException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches by view id for both the screen's buttons and the buttons inside the three
     * bottom-sheet dialogs, which register this activity as their listener when they are built.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.mainactivity_layout_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.mainactivity_layout_addPage:
                onAddPage();
                break;
            // Edit mode is only entered when there is at least one picture; merge starts disabled
            // until two are selected.
            case R.id.mainactivity_layout_edit:
                if (!CollectionUtils.isEmpty(pictures))
                {
                    setEditMode(true);
                    combineButton.setImageResource(R.mipmap.details_combine_pressed);
                    combineButton.setClickable(false);
                }
                break;
            case R.id.mainactivity_layout_cancel:
                setEditMode(false);
                break;
            case R.id.mainactivity_layout_bottomBar_export:
                // 导出
                showExportDialog();
                break;
            // Each export button passes a MIME type to exportPictures: PDF, PNG or JPEG.
            case R.id.export_dialog_layout_pdf:
                exportPictures("application/pdf");
                break;
            case R.id.export_dialog_layout_png:
                exportPictures("image/png");
                break;
            case R.id.export_dialog_layout_jpg:
                exportPictures("image/jpeg");
                break;
            // dialog holds the export dialog created by the latest showExportDialog call.
            case R.id.export_dialog_layout_cancel:
                dialog.dismiss();
                break;
            // This button only disables itself here.
            case R.id.mainactivity_layout_guide_start:
                guideStartButton.setEnabled(false);
                break;
            case R.id.mainactivity_layout_bottomBar_delete:
                // The delete confirmation only appears when at least one picture is selected;
                // otherwise the tap does nothing.
                boolean hasSelection = false;
                for (PictureBean bean : pictures)
                {
                    if (bean.isSelected())
                    {
                        hasSelection = true;
                        break;
                    }
                }
                if (hasSelection)
                {
                    showDeleteDialog();
                }
                break;
            // The confirmation is closed first, then the selected pictures are queued for deletion
            // on CanvasService.
            case R.id.delete_dialog_layout_delete:
                deleteDialog.dismiss();
                deleteSelectedPictures();
                break;
            case R.id.delete_dialog_layout_cancel:
                deleteDialog.dismiss();
                break;
            case R.id.mainactivity_layout_bottomBar_combine:
                //合并
                showMergeDialog();
                break;
            // The merge dialog's confirm button uses the id merge_dialog_layout_delete; it closes
            // the dialog and starts the merge.
            case R.id.merge_dialog_layout_delete:
                mergeDialog.dismiss();
                mergeSelectedPictures();
                break;
            case R.id.merge_dialog_layout_cancel:
                mergeDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Collects the selected pictures in list order, copies them into an exactly sized array and
     * runs ExportUtil.ExportTask with the chosen MIME type. With nothing selected the task
     * receives an empty array.
     */
    private void exportPictures(String type)
    {
        List<PictureBean> selectedPictures = new ArrayList<>();
        for (PictureBean picture : pictures)
        {
            if (picture.isSelected())
            {
                selectedPictures.add(picture);
            }
        }
        PictureBean[] exportPictures = new PictureBean[selectedPictures.size()];
        new ExportUtil.ExportTask(type, this).execute(selectedPictures.toArray(exportPictures));
    }

    /**
     * Opens RealTimeActivity only when the remembered device is connected and the mode is not
     * OFMODE, which the page sync sets; a missing or unconnected device, or a sync in OFMODE,
     * shows an OK-only dialog instead.
     */
    private void onAddPage()
    {
        if (DigitizerApplication.getInstance().getConnectedDevice() == null || DigitizerApplication
                .getInstance().getConnectedDevice().getConnectionState() != RxBleConnection
                .RxBleConnectionState.CONNECTED)
        {
            new AlertDialog(this).builder().setTitle(getString(R.string.deviceNoConected))
                    .setMsg(getString(R.string.new_before_connect)).setCancelable(false).setPositiveButton(getString(R.string
                    .ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {

                        }
                    }).show();
        }
        else
        {
            if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.OFMODE)
            {
                new AlertDialog(this).builder().setTitle(getString(R.string.syncing_tip))
                        .setMsg(getString(R.string.sync_realtime_tip)).setCancelable(false).setPositiveButton(getString(R
                        .string.ok), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {

                            }
                        }).show();
            }
            else
            {
                startActivity(new Intent(this, RealTimeActivity.class));
            }
        }
    }

    /**
     * Queues a DeletePageEvent with every selected picture on CanvasService; deleteCallback shows
     * the loading dialog and reloads the list when the service reports success. canvasBinder must
     * already be set by the service connection.
     */
    private void deleteSelectedPictures()
    {
        List<PictureBean> deletingPictures = new ArrayList<>();
        for (PictureBean picture : pictures)
        {
            if (picture.isSelected())
            {
                deletingPictures.add(picture);
            }
        }
        DeletePageEvent event = new DeletePageEvent(deletingPictures, deleteCallback);
        canvasBinder.getService().addTask(event);
    }

    /**
     * DEVICE_POWER is stored as text by the POWER= branch. It is empty or unset while no level was
     * read (POWER=ERR), and no low battery is shown then.
     */
    private boolean isLowBattery()
    {
        // Example: a stored "15" or "20" counts as low battery, "21" does not.
        String power = PreferenceUtil.getString(MainActivity.this, "DEVICE_POWER", "");
        return !TextUtils.isEmpty(power) && 20 >= Integer.valueOf(power);
    }

    /**
     * Builds a pad sized from the stored SIGNATUREPAD_WIDTH and SIGNATUREPAD_HEIGHT and sends it
     * with the selected pictures to CanvasService as a MergePicturesEvent; a selection of more
     * than nine is refused with a hint dialog instead.
     */
    private void mergeSelectedPictures()
    {
        // The pad added here is removed by mergeCallback when the merge ends, or at once when more
        // than 9 pictures are chosen.
        signaturePad = new WkPaintView(MainActivity.this);
        int width = PreferenceUtil.getInt(this, "SIGNATUREPAD_WIDTH");
        int height = PreferenceUtil.getInt(this, "SIGNATUREPAD_HEIGHT");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        signaturePadLayout.addView(signaturePad, layoutParams);
        List<PictureBean> combines = new ArrayList<>();
        for (PictureBean picture : pictures)
        {
            if (picture.isSelected())
            {
                combines.add(picture);
            }
        }
        // Example: ten selected pictures take this branch; nine or fewer go on to the merge.
        if (combines.size() > 9)
        {
            signaturePadLayout.removeView(signaturePad);
            new AlertDialog(this).builder().setMsg(getString(R.string.hebingHint)).setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {

                        }
                    }).show();
        }
        else
        {
            if (!CollectionUtils.isEmpty(combines))
            {
                MergePicturesEvent event = new MergePicturesEvent(combines, signaturePad,
                        mergeCallback);
                canvasBinder.getService().addTask(event);
            }
        }
    }

    /**
     * Scan results are ignored while the mode is PAIRMODE or UPDATE. A successful result in
     * NORMAL, OLMODE or DEBUG whose MAC equals the stored DEVICE_MAC starts one connection:
     * connecting is set first, so further results for the same device are ignored until the
     * attempt ends. A BleScanException goes to handleScanError; other exceptions are printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanResultEvent scanEvent)
    {
        if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.PAIRMODE ||
                DigitizerApplication.getInstance().getConnectMode() == ConnectMode
                .UPDATE)
        {
            return;
        }
        try
        {
            Throwable throwable = scanEvent.getError();
            if (throwable == null)
            {
                if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.NORMAL ||
                        DigitizerApplication.getInstance().getConnectMode() == ConnectMode
                                .OLMODE || DigitizerApplication.getInstance().getConnectMode()
                        == ConnectMode.DEBUG)
                {
                    String deviceMac = PreferenceUtil.getString(DigitizerApplication.getInstance(),
                            "DEVICE_MAC", "");
                    String scanMac = scanEvent.getScanResult().getBleDevice().getMacAddress();
                    if (!TextUtils.isEmpty(deviceMac) && deviceMac.equals(scanMac)
                            && !connecting)
                    {
                        connecting = true;
                        // Scanning is stopped before connecting, then CONNECTSTATE and CONNECT are
                        // posted for the same device in that order.
                        EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPSCAN));
                        BleWriteEvent connectStateEvent = new BleWriteEvent(BluetoothAction
                                .CONNECTSTATE);
                        connectStateEvent.setDevice(scanEvent.getScanResult().getBleDevice());
                        EventBus.getDefault().post(connectStateEvent);
                        BleWriteEvent event = new BleWriteEvent(BluetoothAction.CONNECT);
                        event.setDevice(scanEvent.getScanResult().getBleDevice());
                        EventBus.getDefault().post(event);
                    }
                }
            }
            else if (throwable instanceof BleScanException)
            {
                handleScanError((BleScanException) throwable);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True from the moment a connect is posted until CONNECTED, DISCONNECTED, a connection error,
     * or an onResume without a live connection clears it.
     */
    private boolean connecting = false;

    /**
     * Connection lifecycle. CONNECTED resets all sync counters and schedules the device queries;
     * DISCONNECTED and an error event both reset the counters, clear updatingFirmware, show the
     * unconnected label and schedule a rescan 2 s later when a device MAC is stored. CONNECTING
     * only updates the label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectionStateEvent stateEvent)
    {
        if (!stateEvent.isError())
        {
            switch (stateEvent.getState())
            {
                case CONNECTING:
                {
                    typeText.setVisibility(View.VISIBLE);
                    typeText.setText(R.string.lianjiezhongdiandiandian);
                    break;
                }
                case CONNECTED:
                {
                    // A fresh connection starts page counting from scratch: no retries, no count
                    // seen, index back to 1.
                    retryCount = 0;
                    receivedPage = 0;
                    syncIndex = 1;
                    totalPages = 0;
                    connecting = false;
                    typeText.setVisibility(View.GONE);
                    // A PAIRMODE connection keeps its mode, and the delayed power and clock
                    // requests below then skip it; onResume sends them when it finds PAIRMODE.
                    // Every other mode returns to NORMAL.
                    if (DigitizerApplication.getInstance().getConnectMode() != ConnectMode
                            .PAIRMODE)
                    {
                        DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
                        LogUtil.d("---------");
                    }
                    // The mode is read when the runnable fires 500 ms later, not now, so a switch
                    // to OFMODE or any other mode in between skips the power and clock commands.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            switch (DigitizerApplication.getInstance().getConnectMode())
                            {
                                case NORMAL:
                                case OLMODE:
                                case DEBUG:
                                {
                                    requestPower();
                                    syncDeviceClock();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }, 500);
                    // Version, parameter and product-id queries go out 200 ms after connecting,
                    // ahead of the power and clock commands at 500 ms.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            requestVersion();
                            requestTpParams();
                            requestProductId();
                        }
                    }, 200);
                    break;
                }
                case DISCONNECTED:
                {
                    // Clearing updatingFirmware lets a later sync open the firmware screen again;
                    // UPDATE and PAIRMODE keep their mode, all others fall back to NORMAL.
                    updatingFirmware = false;
                    if (DigitizerApplication.getInstance().getConnectMode() != ConnectMode
                            .UPDATE && DigitizerApplication.getInstance().getConnectMode() !=
                            ConnectMode.PAIRMODE)
                    {
                        DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
                        LogUtil.d("---------");
                    }
                    connecting = false;
                    typeText.setVisibility(View.VISIBLE);
                    typeText.setText(R.string.unConnect);
                    retryCount = 0;
                    receivedPage = 0;
                    syncIndex = 1;
                    totalPages = 0;
                    // A rescan is only scheduled when a device MAC is stored and the mode is not
                    // PAIRMODE at the time of the event.
                    if (!TextUtils.isEmpty(PreferenceUtil.getString(DigitizerApplication.getInstance
                            (), "DEVICE_MAC", "")) && DigitizerApplication
                            .getInstance().getConnectMode() != ConnectMode.PAIRMODE)
                    {
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startScan();
                            }
                        }, 2000);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            //断开连接
            updatingFirmware = false;
            if (DigitizerApplication.getInstance().getConnectMode() != ConnectMode
                    .UPDATE && DigitizerApplication.getInstance().getConnectMode() !=
                    ConnectMode.PAIRMODE)
            {
                DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
                LogUtil.d("---------");
            }
            connecting = false;
            typeText.setVisibility(View.VISIBLE);
            typeText.setText(R.string.unConnect);
            retryCount = 0;
            receivedPage = 0;
            syncIndex = 1;
            totalPages = 0;
            if (!TextUtils.isEmpty(PreferenceUtil.getString(DigitizerApplication.getInstance(),
                    "DEVICE_MAC", "")))
            {
                // Here the PAIRMODE check runs when the 2 s delay ends, so entering PAIRMODE
                // during the wait cancels the rescan.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (DigitizerApplication.getInstance().getConnectMode() != ConnectMode
                                .PAIRMODE)
                        {
                            startScan();
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Sends AI+PAGE; the device answers PAGE=n, which drives the page loop in
     * onMessageEvent(BleResponseEvent). Commands in this file are ASCII text ending in CR LF,
     * turned into bytes with the platform charset.
     */
    private void requestPage()
    {
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData("AI+PAGE\r\n".getBytes());
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * The poll of the last AI+DATAINFO: a newer request, or the end of this screen, cancels it.
     */
    private Timer dataInfoTimer;

    /**
     * 请求数据信息
     */
    private synchronized void requestDataInfo()
    {
        // Sends AI+DATAINFO; the replies AI+PAGE_DATE=, AI+PAGE_SIZE= and AI+PAGE_CRC= fill
        // pageInfo, and the last of them triggers requestPageData.
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData("AI+DATAINFO\r\n".getBytes());
        EventBus.getDefault().post(writeEvent);
        // Re-sends AI+DATAINFO every 5 s until a page time and a non-zero size have arrived. An
        // exception while reading pageInfo also re-sends. The check runs on the Timer's own
        // thread, and reads the pageInfo of the last request only.
        if (dataInfoTimer != null)
        {
            dataInfoTimer.cancel();
        }
        // Timer.schedule with a single delay runs once; the repeat comes from the task calling
        // requestDataInfo again, which cancels this Timer and arms a new one.
        dataInfoTimer = new Timer();
        dataInfoTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    if (TextUtils.isEmpty(pageInfo.getPageTime()) || pageInfo.getPageSize() == 0)
                    {
                        requestDataInfo();
                    }
                }
                catch (Exception e)
                {
                    requestDataInfo();
                    e.printStackTrace();
                }
            }
        }, 5000);
    }

    /**
     * Sends AI+GETPAGE once the CRC line has arrived; the page body comes back with the
     * AI+DATA_END reply and is checked in onPageDataReceived.
     */
    private void requestPageData()
    {
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData("AI+GETPAGE\r\n".getBytes());
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * Sends AI+CHECK=0 after a saved page or AI+CHECK=1 after a size or CRC mismatch. Stamping
     * lastRequestTime makes an AI+PAGE_NOTIFY within the next 2 s be ignored.
     */
    private void checkPage(int checkResult)
    {
        lastRequestTime = System.currentTimeMillis();
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData(("AI+CHECK=" + checkResult + "\r\n").getBytes());
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * Count from the most recent PAGE= reply; a positive count means another page is fetched, 0
     * ends the sync.
     */
    private int receivedPage = 0;
    /**
     * Total shown in the "sync x/y" label; derived in the PAGE= branch and reset only together
     * with the other counters.
     */
    private int totalPages = 0;
    /**
     * 1-based number of the page being transferred; saveCallback increments it after each saved
     * page.
     */
    private int syncIndex = 1;

    /**
     * Parses one device reply and advances the sync. Replies are ignored in UPDATE mode. Branches
     * are tried in order, so exact matches come before broader ones: POWER=ERR must be tested
     * before contains("POWER="), or "ERR" would reach Integer.valueOf. Any exception inside, such
     * as a non-numeric number or a reply arriving while pageInfo is null, is swallowed and leaves
     * the state as it was at that point.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleResponseEvent responseEvent)
    {
        if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.UPDATE)
        {
            return;
        }
        try
        {
            String response = responseEvent.getResponse();
            // AI+PAGE_NOTIFY starts a sync: it is acted on at most once per 2 s, measured from the
            // last accepted notice or AI+CHECK, and only in NORMAL or OFMODE, where it asks for
            // the page count and sets OFMODE.
            if (response.equals("AI+PAGE_NOTIFY"))
            {
                // 接收到页通知
                if (System.currentTimeMillis() - lastRequestTime >= 2000)
                {
                    lastRequestTime = System.currentTimeMillis();
                    if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.NORMAL
                            || DigitizerApplication.getInstance().getConnectMode() ==
                            ConnectMode.OFMODE)
                    {
                        requestPage();
                        DigitizerApplication.getInstance().setConnectMode(ConnectMode.OFMODE);
                        LogUtil.d("---------");
                    }
                }
            }
            else if (response.equals("MODE+OFF=ERR"))
            {
                setOnlineMode();
            }
            else if (response.equals("POWER=ERR"))
            {
                setOnlineMode();
            }
            else if (response.equals("AI+LOWP"))
            {
                try
                {
                    if (lowBatteryDialog != null)
                    {
                        lowBatteryDialog.dismiss();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                lowBatteryDialog = new AlertDialog(this).builder().setMsg(getString(R
                        .string.low_battery_tip)).setCancelable(false).setPositiveButton(getString(R.string.ok), new View
                        .OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                            }
                        }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                    }
                });
                lowBatteryDialog.show();
            }
            else if (response.contains("POWER="))
            {
                String power = responseEvent.getResponse().replace("POWER=", "");
                if (Integer.valueOf(power) <= 20)
                {
                    typeText.setVisibility(View.VISIBLE);
                    typeText.setText(getString(R.string.lowBattery));
                }
                PreferenceUtil.putString(this, "DEVICE_POWER", power);
                if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.OLMODE)
                {
                    EventBus.getDefault().post(new ProgressDismissEvent());
                }
                else
                {
                    setOnlineMode();
                }
            }
            else if (response.equals("MODE+OFF=OK"))
            {
                // 切换离线模式	成功
                requestPage();
                // The page count is requested before the mode switch, but both happen within this
                // main-thread call, so the PAGE= reply is always handled in OFMODE.
                DigitizerApplication.getInstance().setConnectMode(ConnectMode.OFMODE);
                LogUtil.d("---------MODE OFF OK--------");
            }
            else if (response.startsWith("PAGE="))
            {
                // Parses n from PAGE=n for the total bookkeeping below. Example from a clean
                // state: PAGE=3 leaves totalPages 0 inside the first branch, the fallback below
                // then sets it to 3, giving 1/3; the next PAGE=2 changes nothing, giving 2/3.
                int page = Integer.valueOf(responseEvent.getResponse().replace("PAGE=", ""));
                if (retryCount == 0)
                {
                    if (receivedPage == page)
                    {
                        // Same count again with no retry pending: the total grows by one, e.g. 3
                        // becomes 4.
                        totalPages += 1;
                    }
                    else if (receivedPage < page)
                    {
                        // A larger count with no retry pending: from a zero total the old count is
                        // taken, and the fallback below may replace it; otherwise the total grows
                        // by one plus the increase, e.g. total 3, last count 2, now 4 gives 3 + 1
                        // + 2 = 6.
                        if (totalPages == 0)
                        {
                            totalPages = receivedPage;
                        }
                        else
                        {
                            totalPages += 1;
                            totalPages += (page - receivedPage);
                        }
                    }
                }
                else
                {
                    // After a failed page only an increase is added, e.g. last 2, now 4 adds 2; an
                    // equal or smaller count leaves the total alone.
                    if (receivedPage < page)
                    {
                        totalPages += (page - receivedPage);
                    }
                }
                receivedPage = Integer.valueOf(responseEvent.getResponse().replace("PAGE=", ""));
                // A total still at 0 is taken from the current count, so the label does not show
                // x/0 while pages remain.
                if (totalPages == 0)
                {
                    totalPages = receivedPage;
                }
                // With pages left: show progress, ask for the page's info, and prepare a fresh
                // pageInfo and a hidden pad sized from SIGNATUREPAD_WIDTH and SIGNATUREPAD_HEIGHT.
                // pageInfo is replaced after the AI+DATAINFO write is posted, yet still before its
                // replies, which reach this main-thread handler only after this call returns.
                if (receivedPage > 0)
                {
                    typeText.setVisibility(View.VISIBLE);
                    typeText.setText(getString(R.string.sync) + syncIndex + getString(R
                            .string.xiegang) + totalPages + getString(R.string.youkuohao));
                    requestDataInfo();
                    pageInfo = new OfPageInfo();
                    pageSignaturePad = new WkPaintView(MainActivity.this);
                    ViewHelper.configure(pageSignaturePad);
                    pageSignaturePad.setVisibility(View.INVISIBLE);
                    int width = PreferenceUtil.getInt(this, "SIGNATUREPAD_WIDTH");
                    int height = PreferenceUtil.getInt(this, "SIGNATUREPAD_HEIGHT");
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout
                            .LayoutParams(width, height);
                    signaturePadLayout.addView(pageSignaturePad, layoutParams);
                    pageConverter = new PointEventConverter();
                }
                else
                {
                    // A count of 0 ends the sync: counters reset, the label falls back to the
                    // low-battery text or is hidden, and OFMODE returns to NORMAL.
                    syncIndex = 1;
                    totalPages = 0;
                    receivedPage = 0;
                    if (isLowBattery())
                    {
                        typeText.setText(R.string.lowBattery);
                    }
                    else
                    {
                        typeText.setVisibility(View.GONE);
                    }
                    if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode
                            .OFMODE)
                    {
                        LogUtil.d("---------");
                        DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
                    }
                    // FIRMWARE_VERSION is stored text, and its "9999" default makes the test below
                    // false when no version is stored. The update screen opens once per
                    // connection, only while this screen is in front, for versions above 125 and
                    // below 1210: e.g. 1200 opens it, 1210 or 125 does not.
                    int firmwareVersion = Integer.valueOf(PreferenceUtil.getString
                            (this, "FIRMWARE_VERSION", "9999"));
                    if (!updatingFirmware && resumed && 1210 > firmwareVersion &&
                            firmwareVersion > 125)
                    {
                        updatingFirmware = true;
                        startActivity(new Intent(this, UpdateFirmwareActivity.class));
                    }
                }
            }
            else if (response.startsWith("AI+PAGE_DATE="))
            {
                // The date text is kept as received; while it is empty the AI+DATAINFO poll keeps
                // re-sending.
                pageInfo.setPageTime(responseEvent.getResponse().replace("AI+PAGE_DATE=", ""));
            }
            else if (response.startsWith("AI+PAGE_SIZE="))
            {
                // The size arrives in hexadecimal, e.g. AI+PAGE_SIZE=1A2B gives 6699 bytes; a size
                // of 0 keeps the poll re-sending.
                pageInfo.setPageSize(Long.valueOf(responseEvent.getResponse().replace("AI+PAGE_SIZE=",
                        ""), 16));
            }
            else if (response.startsWith("AI+PAGE_CRC="))
            {
                // Upper-cased so it compares with the upper-case hex CRC computed in
                // onPageDataReceived; the page body is only requested after this last info line.
                pageInfo.setRemoteCrc(responseEvent.getResponse().replace("AI+PAGE_CRC=",
                        "").toUpperCase());
                requestPageData();
            }
            else if (response.endsWith("AI+DATA_BEGIN"))
            {
                // 数据开始
            }
            else if (response.endsWith("AI+DATA_END"))
            {
                // 数据结束
                pageInfo.setPageData(responseEvent.getData());
                // Checks the attached bytes against the announced size and the CRC, then either
                // saves the page or retries.
                onPageDataReceived();
            }
            else if (response.startsWith("AI+PAGE="))
            {
                // Progress from AI+PAGE=x,y replaces the label unless OLTYPE is set; e.g.
                // AI+PAGE=2,5 shows the sync text with 2 and 5. A reply without a comma throws on
                // parts[1] and is dropped by the outer catch.
                if (!PreferenceUtil.getBoolean(this, "OLTYPE", false))
                {
                    String status = responseEvent.getResponse().replace("AI+PAGE=", "");
                    String[] parts = status.split(",");
                    typeText.setVisibility(View.VISIBLE);
                    typeText.setText(getString(R.string.sync) + parts[0] + getString(R.string
                            .xiegang) + parts[1] + getString(R.string.youkuohao));
                }
            }
            else if (response.startsWith("VER="))
            {
                // VER= is matched at the start, while TPPARAMS= and PRODID= are matched anywhere
                // in the reply; replace then strips every occurrence of the key from the stored
                // value.
                DeviceInfo.setVersion(responseEvent.getResponse().replace("VER=", ""));
            }
            else if (response.contains("TPPARAMS="))
            {
                DeviceInfo.setTpParams(responseEvent.getResponse().replace("TPPARAMS=", ""));
            }
            else if (response.contains("PRODID="))
            {
                PreferenceUtil.putString(this, "DEVICE_PRODID", responseEvent.getResponse().replace("PRODID=", ""));
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Results of the delete task; each UI step is posted with runOnUiThread, so the service may
     * call back on any thread. Success reloads the list, leaves edit mode and hides the loading
     * dialog shown in onStart.
     */
    private AsyncCallbacks.ResultCallback<PictureBean> deleteCallback = new AsyncCallbacks
            .ResultCallback<PictureBean>()
    {
        @Override
        public void onStart()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadingDialog.show();
                }
            });
        }

        @Override
        public void onSuccess(PictureBean pictureBean)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Both branches end in setEditMode(false), which calls onQueryDataEvent and
                    // sets the grid and guide visibility again from the reloaded list.
                    EventBus.getDefault().post(new SplitDoneEvent());
                    if (CollectionUtils.isEmpty(pictures))
                    {
                        pictureGrid.setVisibility(View.INVISIBLE);
                        guideLayout.setVisibility(View.VISIBLE);
                        setEditMode(false);
                    }
                    else
                    {
                        pictureGrid.setVisibility(View.VISIBLE);
                        guideLayout.setVisibility(View.INVISIBLE);
                        setEditMode(false);
                    }
                    loadingDialog.dismiss();
                }
            });
        }

        @Override
        public void onFailure(Exception e)
        {

        }
    };

    /**
     * Results of the merge task. onStart shows the loading dialog only if it is not already
     * visible; success detaches the temporary pad, reloads the list and leaves edit mode; failure
     * detaches the pad but keeps edit mode and the selection.
     */
    private AsyncCallbacks.ResultCallback mergeCallback = new AsyncCallbacks
            .ResultCallback()
    {
        @Override
        public void onStart()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!loadingDialog.isShowing())
                    {
                        loadingDialog.show();
                    }
                }
            });

        }

        @Override
        public void onSuccess(Object o)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadingDialog.dismiss();
                    signaturePadLayout.removeView(signaturePad);
                    EventBus.getDefault().post(new SplitDoneEvent());
                    setEditMode(false);
                }
            });
        }

        @Override
        public void onFailure(Exception e)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadingDialog.dismiss();
                    signaturePadLayout.removeView(signaturePad);
                }
            });
        }
    };


    /**
     * Set when a STATE_ON event starts a scan and cleared by STATE_OFF, so repeated STATE_ON
     * events start only one scan per Bluetooth power cycle.
     */
    private boolean scanning = false;
    /**
     * Maps the scan failure reason to a message, logged with the exception at the end, and for
     * some reasons also acts: dialogs for missing or disabled Bluetooth and disabled location, a
     * permission request, a STOPSCAN after failed registration, and a delayed rescan when
     * throttled. The other reasons are only logged.
     */
    private void handleScanError(BleScanException bleScanException)
    {
        String bleScanMsg;
        switch (bleScanException.getReason())
        {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                bleScanMsg = "Bluetooth is not available";
                try
                {
                    new AlertDialog(this).builder().setMsg(getString(R.string
                            .ble_unenable_turnon)).setCancelable(false).setPositiveButton(getString(R.string.ok), new View
                            .OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {

                                }
                            }).show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case BleScanException.BLUETOOTH_DISABLED:
                bleScanMsg = "Enable bluetooth and try again";
                try
                {
                    if (bluetoothDialog != null)
                    {
                        bluetoothDialog.dismiss();
                    }
                }
                catch (Exception e)
                {
                    try
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                try
                {
                    bluetoothDialog = new AlertDialog(this).builder().setMsg(getString(R
                            .string.turnOnBluetooth)).setCancelable(false).setPositiveButton(getString(R.string.ok), new
                            View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // Turns the adapter on directly rather than opening the system
                                    // Bluetooth settings.
                                    BluetoothAdapter.getDefaultAdapter().enable();
                                }
                            }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {

                        }
                    });
                    bluetoothDialog.show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                bleScanMsg = "Location services needs to be enabled on Android 6.0";
                try
                {
                    new AlertDialog(this).builder().setMsg(getString(R.string.need_open_location))
                            .setPositiveButton(getString(R.string.tosetting_tip), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    Intent intent = new Intent(Settings
                                            .ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Opens the system location settings with request code 0.
                                    startActivityForResult(intent, 0);
                                }
                            }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {

                        }
                    }).show();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                bleScanMsg = "On Android 6.0 location permission is required. Implement " +
                        "Runtime " + "Permissions";
                // Same three permissions as checkPermissions, requested again with code 0.
                String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                        .permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                EasyPermissions.requestPermissions(this, getString(R.string.quest_permission_tip), 0, perms);
                break;
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                bleScanMsg = "Scan failed due to internal error";
                break;
            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                bleScanMsg = "Scan with the same filters is already started";
                break;
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                bleScanMsg = "Failed to register application for bluetooth scan";
                EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPSCAN));
                break;
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                bleScanMsg = "Scan with specified parameters is not supported";
                break;
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                bleScanMsg = "Scan cannot start due to limited hardware resources";
                break;
            default:
                bleScanMsg = "Unable to start scanning";
                break;
            // Example: a suggested retry 7.8 s away is truncated to 7 s and the rescan is posted
            // 7000 ms later; a suggestion already past gives a negative delay, which Handler runs
            // as soon as possible.
            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                // scanning is throttled, retry after the suggested delay
                bleScanMsg = String.format(Locale.getDefault(), "Android 7+ does not allow more " +
                        "scans. Try in %d seconds", secondsUntil(bleScanException
                        .getRetryDateSuggestion()));
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startScan();
                    }
                }, 1000 * secondsUntil(bleScanException.getRetryDateSuggestion()));
                break;
        }
        Log.w("EXCEPTION", bleScanMsg, bleScanException);
    }

    /**
     * Whole seconds from now to the suggested time, truncated toward zero; negative once that time
     * has passed.
     */
    private long secondsUntil(Date retryDateSuggestion)
    {
        return TimeUnit.MILLISECONDS.toSeconds(retryDateSuggestion.getTime() - System
                .currentTimeMillis());
    }

    /**
     * Failed transfers of the current page; at most two re-requests are made before
     * onPageDataReceived gives up and ends the sync.
     */
    private int retryCount = 0;

    /**
     * Time in ms of the last AI+CHECK or accepted AI+PAGE_NOTIFY; it starts at 0, so the first
     * notice always passes the 2 s check.
     */
    private long lastRequestTime;
    /**
     * True while the go-to-settings dialog from onPermissionsDenied is pending, and onResume skips
     * its scan then. Only that dialog's settings button clears it.
     */
    private boolean awaitingSettingsReturn = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults)
    {
        // EasyPermissions turns the result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Any grant starts a scan; startScan re-checks the Bluetooth client state itself.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        startScan();
    }

    /**
     * A permanent denial shows a dialog leading to the app settings; a plain denial just tries the
     * scan again, and startScan requests the permissions again if the client still reports them
     * missing.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
        {
            try
            {
                awaitingSettingsReturn = true;
                new AlertDialog(MainActivity.this).builder().setMsg
                        (getString(R.string.useeink_need_permission)).setPositiveButton(getString(R.string
                        .tosetting_tip), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        awaitingSettingsReturn = false;
                        GuideSelectDeviceActivity.openAppSettings(MainActivity.this);
                    }
                }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {

                    }
                }).show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            startScan();
        }
    }

    /**
     * Hides every mode-specific view first, then shows the set for the new mode, so each call
     * leaves one set visible. selectedCount resets to 0 and delete and export start disabled,
     * matching the item-click bookkeeping; leaving edit mode reloads the list through
     * onQueryDataEvent.
     */
    private void setEditMode(boolean editMode)
    {
        selectedCount = 0;
        this.editMode = editMode;
        pictureAdapter.setEditMode(editMode);
        combineButton.setClickable(false);
        logoLayout.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        if (editMode)
        {
            deleteButton.setImageResource(R.mipmap.detail_delete_pressed);
            exportButton.setImageResource(R.mipmap.detail_export_pressed);
            deleteButton.setEnabled(false);
            exportButton.setEnabled(false);
            addPageButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
        else
        {
            addPageButton.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
        }
        //更新列表
        if (!editMode)
        {
            onQueryDataEvent(new SplitDoneEvent());
        }
    }

    /**
     * Bottom-sheet export dialog: its four buttons call onClick, and its width is the screen width
     * minus 16 dp with an 8 dp bottom margin. Example: a 1080 px screen at density 3 gives 1080 -
     * 48 = 1032 px wide, 24 px above the bottom.
     */
    private void showExportDialog()
    {
        dialog = new Dialog(this, R.style.BottomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.export_dialog_layout, null);
        dialog.setContentView(view);
        view.findViewById(R.id.export_dialog_layout_cancel).setOnClickListener(this);
        view.findViewById(R.id.export_dialog_layout_pdf).setOnClickListener(this);
        view.findViewById(R.id.export_dialog_layout_png).setOnClickListener(this);
        view.findViewById(R.id.export_dialog_layout_jpg).setOnClickListener(this);
        // Inflated with a null root, the view has no layout params until setContentView adds it,
        // so this read must follow that call.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - org.xutils.common.util
                .DensityUtil.dip2px(16.0F);
        layoutParams.bottomMargin = org.xutils.common.util.DensityUtil.dip2px(8.0F);
        view.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog);
        dialog.show();
    }

    /**
     * Same bottom-sheet layout as the export dialog, with its cancel and delete buttons routed to
     * onClick.
     */
    private void showDeleteDialog()
    {
        deleteDialog = new Dialog(this, R.style.BottomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog_layout, null);
        deleteDialog.setContentView(view);
        view.findViewById(R.id.delete_dialog_layout_cancel).setOnClickListener(this);
        view.findViewById(R.id.delete_dialog_layout_delete).setOnClickListener(this);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - org.xutils.common.util
                .DensityUtil.dip2px(16.0F);
        layoutParams.bottomMargin = org.xutils.common.util.DensityUtil.dip2px(8.0F);
        view.setLayoutParams(layoutParams);
        deleteDialog.getWindow().setGravity(Gravity.BOTTOM);
        deleteDialog.getWindow().setWindowAnimations(R.style.BottomDialog);
        deleteDialog.show();
    }

    /**
     * Same bottom-sheet pattern for the merge confirmation, with its two buttons routed to
     * onClick.
     */
    private void showMergeDialog()
    {
        mergeDialog = new Dialog(this, R.style.BottomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.merge_dialog_layout, null);
        mergeDialog.setContentView(view);
        view.findViewById(R.id.merge_dialog_layout_cancel).setOnClickListener(this);
        view.findViewById(R.id.merge_dialog_layout_delete).setOnClickListener(this);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - org.xutils.common.util
                .DensityUtil.dip2px(16.0F);
        layoutParams.bottomMargin = org.xutils.common.util.DensityUtil.dip2px(8.0F);
        view.setLayoutParams(layoutParams);
        mergeDialog.getWindow().setGravity(Gravity.BOTTOM);
        mergeDialog.getWindow().setWindowAnimations(R.style.BottomDialog);
        mergeDialog.show();
    }

    /**
     * Back first leaves edit mode; otherwise the task is moved to the background instead of
     * finishing, so onDestroy does not run and the service binding and receiver stay in place.
     */
    @Override
    public void onBackPressed()
    {
        if (editMode)
        {
            setEditMode(false);
        }
        else
        {
            moveTaskToBack(true);
        }
    }

    /**
     * Clears OLTYPE so AI+PAGE= progress lines update the label again, and sends AI+MODE=0 to the
     * device.
     */
    private void setOnlineMode()
    {
        PreferenceUtil.putBoolean(this, "OLTYPE", false);
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData("AI+MODE=0\r\n".getBytes());
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * Sends AI+POWER; the reply is POWER=n or POWER=ERR.
     */
    private void requestPower()
    {
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData("AI+POWER\r\n".getBytes());
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * Sends the phone's current local time as AI+RTC= followed by twelve digits, two each for
     * year, month, day, hour, minute and second.
     */
    private void syncDeviceClock()
    {
        String timeStamp = DateUtil.format(System.currentTimeMillis(), new SimpleDateFormat
                ("yyMMddHHmmss"));
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData(("AI+RTC=" + timeStamp + "\r\n").getBytes());
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * Starts a scan only when the BLE client is ready, a device MAC is stored, and there is no
     * device or it is not connected. Other client states show the matching dialog or request
     * permissions instead of scanning.
     */
    private void startScan()
    {
        if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State
                .READY)
        {
            final String deviceMac = PreferenceUtil.getString(DigitizerApplication.getInstance(),
                    "DEVICE_MAC", "");
            if (DigitizerApplication.getInstance().getConnectedDevice() != null)
            {
                if (DigitizerApplication.getInstance().getConnectedDevice().getConnectionState() != RxBleConnection
                        .RxBleConnectionState.CONNECTED)
                {
                    if (!TextUtils.isEmpty(deviceMac))
                    {
                        BleWriteEvent scanEvent = new BleWriteEvent(BluetoothAction.SCAN);
                        // Both scan branches post the same event, with param "1" and tag "Main".
                        scanEvent.setParam("1");
                        scanEvent.setTag("Main");
                        EventBus.getDefault().post(scanEvent);
                    }
                }
            }
            else
            {
                if (!TextUtils.isEmpty(deviceMac))
                {
                    BleWriteEvent scanEvent = new BleWriteEvent(BluetoothAction.SCAN);
                    scanEvent.setTag("Main");
                    scanEvent.setParam("1");
                    EventBus.getDefault().post(scanEvent);
                }
            }
        }
        else if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State
                .BLUETOOTH_NOT_ENABLED)
        {
            try
            {
                if (bluetoothDialog != null)
                {
                    bluetoothDialog.dismiss();
                }
            }
            catch (Exception e)
            {
                try
                {
                    e.printStackTrace();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
            try
            {
                bluetoothDialog = new AlertDialog(this).builder().setMsg(getString(R.string
                        .turnOnBluetooth)).setCancelable(false).setPositiveButton(getString(R.string.ok), new View
                        .OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                BluetoothAdapter.getDefaultAdapter().enable();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                    }
                });
                bluetoothDialog.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State
                .BLUETOOTH_NOT_AVAILABLE)
        {
            try
            {
                new AlertDialog(this).builder().setMsg(getString(R.string
                        .ble_unenable_turnon)).setCancelable(false).setPositiveButton(getString(R.string.ok), new View
                        .OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {

                            }
                        }).show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State
                .LOCATION_SERVICES_NOT_ENABLED)
        {
            try
            {
                new AlertDialog(this).builder().setMsg(getString(R.string.need_open_location))
                        .setPositiveButton(getString(R.string.tosetting_tip), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                Intent intent = new Intent(Settings
                                        .ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 0);
                            }
                        }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                    }
                }).show();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        else if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State
                .LOCATION_PERMISSION_NOT_GRANTED)
        {
            String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                    .permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            EasyPermissions.requestPermissions(this, getString(R.string.quest_permission_tip), 0, perms);
        }
    }

    /**
     * Only keeps the LocalBinder from CanvasService; a service disconnect leaves the old binder in
     * place.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            canvasBinder = (CanvasService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {

        }
    };

    /**
     * STATE_ON closes any "turn on Bluetooth" dialog and starts one scan unless the mode is
     * PAIRMODE or a scan was already started since the last STATE_OFF.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothStateEvent(BluetoothStateEvent event)
    {
        switch (event.getState())
        {
            case BluetoothAdapter.STATE_OFF:
                scanning = false;
                break;
            case BluetoothAdapter.STATE_ON:
                try
                {
                    if (bluetoothDialog != null)
                    {
                        bluetoothDialog.dismiss();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (DigitizerApplication.getInstance().getConnectMode() != ConnectMode
                        .PAIRMODE && !scanning)
                {
                    scanning = true;
                    startScan();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Info of the page being transferred; replaced on every positive PAGE= count and filled by the
     * AI+PAGE_ lines. It is null until the first such count, so those lines throw before then and
     * are dropped by the reply handler's catch.
     */
    private OfPageInfo pageInfo = null;
    /**
     * Called by CanvasService after a SavePageEvent. Success detaches the hidden pad on the UI
     * thread, resets the retry count, moves syncIndex on, acknowledges with AI+CHECK=0 and asks
     * for the next page while the last count was positive. With wallpaper use on, the saved row
     * also gets WALLPAPER_ID and isDelete false before the list is reloaded. A failure is only
     * logged.
     */
    AsyncCallbacks.ResultCallback saveCallback = new AsyncCallbacks.ResultCallback<PictureBean>()
    {
        @Override
        public void onStart()
        {

        }

        @Override
        public void onSuccess(PictureBean pictureBean)
        {
            Log.e("JQX", "success: 保存图片成功 " + pictureBean.getId());
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    signaturePadLayout.removeView(pageSignaturePad);
                }
            });
            retryCount = 0;
            syncIndex++;
            checkPage(0);
            if (receivedPage > 0)
            {
                requestPage();
            }
            if (DigitizerApplication.getInstance().isUseWallpaper())
            {
                pictureBean.setWallpaperId(PreferenceUtil.getInt(MainActivity.this, "WALLPAPER_ID", 0));
                pictureBean.setDelete(false);
                try
                {
                    DigitizerApplication.getInstance().getDbManager().update(pictureBean);
                }
                catch (DbException e)
                {
                    e.printStackTrace();
                }
            }
            EventBus.getDefault().post(new SplitDoneEvent());
        }

        @Override
        public void onFailure(Exception e)
        {
            Log.v("JQX", "failed: " + e.getMessage());
        }
    };

    /**
     * Decodes the received bytes with ImageEncoder.decode and queues them as a SavePageEvent on
     * CanvasService, whose result comes back through saveCallback.
     */
    private void sendPageData(OfPageInfo info)
    {
        SavePageEvent event = new SavePageEvent(ImageEncoder.decode(info.getPageData()),
                saveCallback);
        canvasBinder.getService().addTask(event);
    }

    /**
     * Accepts the page only when its length equals the announced size and its CRC32 matches the
     * device's. A mismatch re-asks AI+PAGE while retries remain: retryCount goes 0, 1, 2, and the
     * third failure in a row ends the sync by resetting all counters. Every mismatch is answered
     * with AI+CHECK=1.
     */
    private void onPageDataReceived()
    {
        if (pageInfo.getPageSize() != pageInfo.getPageData().length)
        {
            if (retryCount < 2)
            {
                retryCount += 1;
                if (receivedPage > 0)
                {
                    requestPage();
                }
            }
            else
            {
                retryCount = 0;
                receivedPage = 0;
                syncIndex = 1;
                totalPages = 0;
                if (isLowBattery())
                {
                    typeText.setText(R.string.lowBattery);
                }
                else
                {
                    typeText.setVisibility(View.GONE);
                }
                if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.OFMODE)
                {
                    LogUtil.d("---------");
                    DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
                }
            }
            checkPage(1);
        }
        else
        {
            // 计算CRC32
            CRC32 crc32 = new CRC32();
            crc32.update(pageInfo.getPageData());
            // The checksum is written as upper-case hex, e.g. a value of 3421780262 becomes
            // CBF43926, to compare with the upper-cased remote CRC.
            String crcString = Long.toHexString(crc32.getValue()).toUpperCase();
            if (crcString.equals(pageInfo.getRemoteCrc()))
            {
                sendPageData(pageInfo);
                // UPDATE_TIME records when a page passed the check, before its save has completed.
                PreferenceUtil.putLong(this, "UPDATE_TIME", System.currentTimeMillis());
            }
            else
            {
                if (retryCount < 2)
                {
                    retryCount += 1;
                    if (receivedPage > 0)
                    {
                        requestPage();
                    }
                }
                else
                {
                    retryCount = 0;
                    receivedPage = 0;
                    syncIndex = 1;
                    receivedPage = 0;
                    totalPages = 0;
                    if (isLowBattery())
                    {
                        typeText.setText(R.string.lowBattery);
                    }
                    else
                    {
                        typeText.setVisibility(View.GONE);
                    }
                    if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.OFMODE)
                    {
                        LogUtil.d("---------");
                        DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
                    }
                }
                checkPage(1);
            }
        }
    }

    /**
     * Selected pictures in the current edit session; kept by the item-click handler and reset by
     * setEditMode, it enables delete and export above 0 and merge from 2.
     */
    private int selectedCount = 0;

    /**
     * The reply VER= is stored through DeviceInfo.setVersion.
     */
    private void requestVersion()
    {
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData("AI+VER\r\n".getBytes());
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * The reply TPPARAMS= is stored through DeviceInfo.setTpParams.
     */
    private void requestTpParams()
    {
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData("AI+TPPARAMS\r\n".getBytes());
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * The reply PRODID= is stored under the DEVICE_PRODID preference.
     */
    private void requestProductId()
    {
        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
        writeEvent.setData("AI+PRODID\r\n".getBytes());
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * An incoming intent with action EXPORT only shows the export-success toast; other intents are
     * ignored.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("EXPORT".equals(action))
            {
                Toast.makeText(this, getString(R.string.export_success), Toast
                        .LENGTH_LONG).show();
            }
        }
    }
}
