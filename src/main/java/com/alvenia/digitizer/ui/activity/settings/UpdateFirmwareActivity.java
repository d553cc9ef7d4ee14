/*
 * Sends a firmware image from the app's assets to the connected BLE device and shows progress on a
 * circular bar. onCreate switches the application to UPDATE mode, asks for the write buffer to be
 * cleared, and starts a YmodemTransfer. The transfer sends its packets as BLE write events, and
 * each BLE response event is fed back into it. The transfer fills the first half of the display,
 * and a timer started when the transfer begins fills the second half over about a minute.
 * Disconnects and errors end the screen or stop the timer depending on how far the transfer has
 * got, and onDestroy restores NORMAL mode.
 */
package com.alvenia.digitizer.ui.activity.settings;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.ui.base.BaseActivity;
import com.alvenia.digitizer.ui.custom.CustomCircleProgressBar;
import com.alvenia.digitizer.ymodem.TransferListener;
import com.alvenia.digitizer.ymodem.YmodemTransfer;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述：BLE固件更新
 */

@ContentView(R.layout.updatefirmwareactivity_layout)
public class UpdateFirmwareActivity extends BaseActivity {
    @ViewInject(R.id.updatefirmwareactivity_layout_updateText_progress)
    private CustomCircleProgressBar progressBar;
    @ViewInject(R.id.updatefirmwareactivity_layout_updateText_progress_txt)
    private TextView progressText;
    @ViewInject(R.id.updatefirmwareactivity_layout_updateText_tip)
    private TextView tipText;
    @ViewInject(R.id.updatefirmware_updateing_icon_iamge)
    private ImageView iconView;

    /**
     * Built and started in onCreate. It is used by the BLE response handler and closed before
     * finishing and when the screen is destroyed.
     */
    private YmodemTransfer transfer;
    /**
     * Used by startProgressTimer and cancelled on an OTA=ERR response, on a connection error past
     * 50, when the count reaches 200, and in onDestroy.
     */
    private Timer timer = new Timer();
    /**
     * The bar value for the second half of the display; it starts at 100, so the first tick shows
     * 101 and the text shows 101 / 2 = 50%.
     */
    private int progress = 100;
    /**
     * The percentage shown for the transfer, which fills the first half of the display (0–50).
     * The connection checks read it.
     */
    private int transferProgress = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode stays UPDATE until onDestroy sets it back to NORMAL.
        DigitizerApplication.getInstance().setConnectMode(ConnectMode.UPDATE);
        // The clear request is posted before startTransfer, so it is queued ahead of the
        // transfer's first packet.
        EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.CLEARBUFFER));
        startTransfer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d("onDestroy");
        // Cleanup errors are printed and ignored, so the mode below is reset to NORMAL even if
        // closing fails.
        try {
            timer.cancel();
            transfer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleResponseEvent event) {
        try {
            // The bytes are decoded with the platform default charset only to look for the OTA=ERR
            // and OTA=OK markers.
            String data = new String(event.getData());
            if (data.contains("OTA=ERR")) {
                // An OTA=ERR reply stops the second-half timer and leaves the bar where it is.
                timer.cancel();
            } else if (data.contains("OTA=OK")) {

            }
        } catch (Exception e) {

        }
        // Every response, error replies included, is passed on to the transfer after the check
        // above.
        transfer.write(event.getData());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectionStateEvent event) {
        if (!event.isError()) {
            switch (event.getState()) {
                case CONNECTED:
                    break;
                case CONNECTING:

                    break;
                case DISCONNECTED:
                    // Losing the link before the transfer reaches half of the display closes the
                    // screen; from 50 on, a plain disconnect keeps it open.
                    if (transferProgress < 50) {
                        finish();
                    }
                    break;
                case DISCONNECTING:

                    break;
            }
        } else {
            // An error before half closes the screen; from 50 on it only stops the timer and
            // leaves the screen open.
            if (transferProgress < 50) {
                finish();
            } else {
                timer.cancel();
            }
        }
    }

    private void startTransfer() {

        // The listener links the transfer to the screen: packets go out through EventBus, and
        // progress and the finish are posted to the UI thread.
        transfer = new YmodemTransfer.TransferBuilder().setContext(this)
                .setSourcePath("assets://mebook_up_v1.2.10_Build180421.bin").setFileName("mebook_up_v1.2.10_Build180421.bin")
                .setListener(new TransferListener() {
                    @Override
                    public void onData(byte[] sendData) {
                        // Each packet is wrapped as an UPDATEWRITE BleWriteEvent; the subscriber
                        // to that event performs the BLE write.
                        BleWriteEvent event = new BleWriteEvent(
                                BluetoothAction.UPDATEWRITE);
                        event.setData(sendData);
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onProgress(final int sent, final int length) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: 512 of 2048 bytes sent gives 25; the bar is set to 25,
                                // transferProgress becomes 12 and the text reads 12%.
                                int progress = (int) ((float) sent / length * 100);
                                transferProgress = progress / 2;
                                progressBar.setProgress(progress);
                                progressText.setText("已完成" + progress / 2 + "%");
                            }
                        });

                    }

                    @Override
                    public void onStart() {
                        // From here the timer and onProgress both set the bar and text.
                        startProgressTimer();
                    }

                    @Override
                    public void onFinish(String filePath) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The transfer is closed on the UI thread before the screen
                                // finishes.
                                transfer.close();
                                finish();
                            }
                        });
                    }
                }).build();
        transfer.start();

    }

    /**
     * Ticks every 600 ms with no first delay; from 100, the 100th tick reaches 200, about 59.4 s
     * after the start, and then shows the finished state.
     */
    private void startProgressTimer() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                progress++;
                if (progress >= 200) {
                    // The finished state is shown once: the timer ends here.
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tipText.setVisibility(View.GONE);
                            progressText.setText("已完成" + 100 + "%");
                            progressBar.setProgress(200);
                            iconView.setImageResource(R.mipmap.updatefirmware_updateing_done);
                            // The Handler is created inside a UI-thread Runnable, so the close and
                            // finish run on the main thread 3 seconds after the finished state
                            // appears.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    transfer.close();
                                    finish();
                                }
                            }, 3000);


                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                            progressText.setText("已完成" + progress / 2 + "%");
                        }
                    });
                }
            }
        }, 0, 600);
    }

    /**
     * Back presses are swallowed, so the user cannot leave in the middle of an update.
     */
    @Override
    public void onBackPressed() {

    }
}
