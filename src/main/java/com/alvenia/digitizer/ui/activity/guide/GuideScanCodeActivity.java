/*
 * Scans a QR code holding a device address and connects to that device over Bluetooth. Each
 * onResume stops pending Bluetooth work, clears its buffer and starts the camera preview. The
 * preview is opened through the shared CameraManager and a CaptureActivityHandler, and decoded
 * results come back to handleDecode. A 12-character code is turned into a colon-separated address,
 * and connect events are posted for it. ConnectionStateEvent then drives the progress dialog. A
 * successful connection moves on to GuideCompleteActivity, while a disconnect or error restarts
 * scanning through the capture handler.
 */
package com.alvenia.digitizer.ui.activity.guide;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import common.lib.android.util.tools.PreferenceUtil;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.google.zxing.Result;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.ui.base.GuideBaseActivity;
import com.alvenia.digitizer.util.ActivityCollector;
import com.alvenia.digitizer.util.BeepManager;
import com.alvenia.digitizer.util.CameraManager;
import com.alvenia.digitizer.util.CaptureActivityHandler;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 用于扫描二维码的页面
 */

@ContentView(R.layout.guidescancodeactivity_layout)
public class GuideScanCodeActivity extends GuideBaseActivity implements SurfaceHolder.Callback, View.OnClickListener, EasyPermissions.PermissionCallbacks {
    @ViewInject(R.id.guidescancodeactivity_layout_capture_preview)
    private SurfaceView previewView;
    @ViewInject(R.id.guidescancodeactivity_layout_back)
    private ImageButton backButton;
    @ViewInject(R.id.guidescancodeactivity_layout_capture_crop_layout)
    private RelativeLayout cropLayout;
    @ViewInject(R.id.guidescancodeactivity_layout_capture_scan_line)
    private ImageView scanLine;
    @ViewInject(R.id.guidescancodeactivity_layout_ly)
    private RelativeLayout containerLayout;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. startPreview reads it to decide
     * whether the camera can be opened at once.
     */
    private boolean hasSurface;
    /**
     * Created in initCamera only after the driver opened without error. It is quit and nulled in
     * onPause and onStop, so it stays null until the next successful initCamera.
     */
    private CaptureActivityHandler captureHandler;

    private ACProgressFlower progressDialog;

    private int frameWidth = 0;
    private int frameHeight = 0;

    /**
     * Only set here, so every accepted code beeps unless BeepManager itself decides otherwise.
     */
    private boolean beepEnabled = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the page comes to the front, Bluetooth work is told to stop and its buffer is
        // cleared before the camera starts. The dialog's cancel listener sends the same pair.
        EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPALL));
        EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.CLEARBUFFER));
        this.startPreview();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ConnectionStateEvent event) {
        // An error event takes the else branch whatever its state.
        if (!event.isError()) {
            switch (event.getState()) {
                case CONNECTING:
                    progressDialog.show();
                    break;
                case CONNECTED:
                    progressDialog.dismiss();

                    // 销毁前面的页面
                    ActivityCollector.finishActivity(GuideSelectDeviceActivity.class);

                    Intent intent = new Intent(this, GuideCompleteActivity.class);
                    // Forwards the mode so the next page knows whether to open MainActivity or
                    // close SettingsActivity.
                    intent.putExtra("REGUIDE", isReguideMode());

                    startActivity(intent);

                    // 关闭当前页面
                    finish();

                    // The device name and address are saved after switching to the next page; a
                    // device without a name is saved with an empty one. A failure here is only
                    // logged and does not undo the switch.
                    try {
                        String name = DigitizerApplication.getInstance().getConnectedDevice().getName();
                        PreferenceUtil.putString(DigitizerApplication.getInstance(), "DEVICE_NAME", name == null ? "" : name.trim());
                        PreferenceUtil.putString(DigitizerApplication.getInstance(), "DEVICE_MAC", DigitizerApplication.getInstance().getConnectedDevice().getMacAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case DISCONNECTED:
                    Snackbar.make(cropLayout, R.string.guide_power_tip, Snackbar.LENGTH_LONG).show();

                    progressDialog.dismiss();

                    // The same restart_preview message that handleDecode sends for a rejected
                    // code, so scanning resumes after a failed connection.
                    captureHandler.sendEmptyMessage(R.id.restart_preview);
                    break;
                default:
                    break;
            }
        } else {
            progressDialog.dismiss();

            Snackbar.make(cropLayout, R.string.guide_power_tip, Snackbar.LENGTH_LONG).show();

            captureHandler.sendEmptyMessage(R.id.restart_preview);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onStop repeats this teardown. Since onPause normally nulls the handler already, only
        // closeDriver runs again there, and any exception from it is just logged.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (captureHandler != null) {
                captureHandler.quit();
                captureHandler = null;
            }
            CameraManager.get().closeDriver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Size and format changes are ignored; the frame size is fixed when the camera opens.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next startPreview waits for surfaceCreated rather than opening the camera
        // on a dead surface.
        hasSurface = false;
    }

    private void startPreview() {
        startScanAnimation();

        // Re-initialised on every resume, before any CameraManager.get() call made through
        // initCamera.
        CameraManager.init(this);

        // A surface that outlived onPause (hasSurface still set) gets the camera again at once;
        // otherwise the camera is opened once surfaceCreated fires for this holder.
        previewView.setVisibility(View.VISIBLE);
        SurfaceHolder surfaceHolder = previewView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);

            // x and y are swapped, treating the camera size as landscape against a portrait
            // layout. The crop box is then scaled by its share of the container, with integer
            // division. Example: camera 1280x720, crop 540x540, container 1080x1920 gives width
            // 720 and height 1280. cropWidth is 540*720/1080 = 360 and cropHeight is 540*1280/1920
            // = 360. A zero-size container throws, which is caught, so no handler is created.
            Point point = CameraManager.get().getCameraResolution();
            int width = point.y;
            int height = point.x;
            int cropWidth = cropLayout.getWidth() * width
                    / containerLayout.getWidth();
            int cropHeight = cropLayout.getHeight() * height
                    / containerLayout.getHeight();
            setFrameWidth(cropWidth);
            setFrameHeight(cropHeight);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Reached only when opening and sizing succeeded. An existing handler is reused.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this);
        }
    }

    /**
     * Also writes the static CameraManager field, which the camera code reads as the scan frame
     * size.
     */
    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
        CameraManager.frameWidth = this.frameWidth;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
        CameraManager.frameHeight = this.frameHeight;
    }

    private void initViews() {
        progressDialog = new ACProgressFlower.Builder(this)
                .textSize(100)
                .themeColor(Color.WHITE)
                .fadeColor(Color.DKGRAY)
                .build();
        // The dialog can be dismissed with back but not by touching outside. Cancelling posts the
        // same stop and clear-buffer events as onResume.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPALL));
                EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.CLEARBUFFER));
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);

        this.backButton.setOnClickListener(this);
        // Kept hidden until startPreview shows it.
        this.previewView.setVisibility(View.INVISIBLE);
    }

    private void startScanAnimation() {
        scaleUpDown(scanLine);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guidescancodeactivity_layout_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are routed to EasyPermissions, which calls the two callbacks above; both are
        // empty.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 设置动画效果
     */
    public static void scaleUpDown(View view) {
        // Width stays at scale 1 while height grows from 0 to full size over 1200 ms at a steady
        // rate. It restarts without end. With the default pivot at the top-left, the line grows
        // downward from the top.
        ScaleAnimation animation = new ScaleAnimation(1f, 1f, 0, 1f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1200);
        view.startAnimation(animation);
    }

    public void handleDecode(Result result) {
        String qrCode = result.getText();

        // Anything not exactly 12 characters long is dropped without a beep, and scanning
        // restarts.
        if (qrCode.length() != 12) {
            this.captureHandler.sendEmptyMessage(R.id.restart_preview);
        } else {
            BeepManager.playBeep(this, beepEnabled);

            try {
                StringBuffer buffer = new StringBuffer(qrCode);

                // Each index allows for the colons already inserted, so a colon follows every two
                // characters: "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF", 17 characters.
                buffer.insert(2, ":");
                buffer.insert(5, ":");
                buffer.insert(8, ":");
                buffer.insert(11, ":");
                buffer.insert(14, ":");

                // The one event object is posted first as CONNECTSTATE carrying the device, then
                // changed to CONNECT and posted again.
                BleWriteEvent event = new BleWriteEvent(BluetoothAction.CONNECTSTATE);
                event.setDevice(DigitizerApplication.getInstance().getBleClient().getBleDevice(buffer.toString()));
                EventBus.getDefault().post(event);

                event.setAction(BluetoothAction.CONNECT);
                EventBus.getDefault().post(event);
            } catch (Exception e) {
                e.printStackTrace();
                // A 12-character code that is no address restarts the preview as well.
                this.captureHandler.sendEmptyMessage(R.id.restart_preview);
            }
        }
    }

    /**
     * Returns null while the page is paused or before the camera has opened.
     */
    public Handler getCaptureHandler() {
        return this.captureHandler;
    }
}
