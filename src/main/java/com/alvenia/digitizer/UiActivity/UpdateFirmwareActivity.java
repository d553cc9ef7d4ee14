/*
 * Runs the update started by StartHandWritingUpdate with the file path from the "Path" extra, and
 * shows its progress on a circular bar. On the first focus gain the callbacks are registered and
 * the update starts. Transfer reports fill the bar up to half its maximum. The success report then
 * starts a one-second timer that adds 2 per tick until the bar would pass its maximum, at which
 * point the activity returns RESULT_OK and closes. onDestroy removes the timer.
 */
package com.alvenia.digitizer.UiActivity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.alvenia.digitizer.ui.custom.CustomCircleProgressBar;
import com.alvenia.digitizer.Base.MyApplication;
import com.alvenia.digitizer.R;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.EinkClient.EinkClient;
import com.polidea.rxandroidble.RxBleDevice;

public class UpdateFirmwareActivity extends Activity {
    private CustomCircleProgressBar updateText_progress;
    private TextView progress_txt;

    private EinkClient einkClient;
    private EinkClient.EinkClienteCallbacks callbacks = null;

    Handler handler;
    Runnable runnable;
    private boolean updateStarted = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_updatefirmwareactivity_layout);

        updateText_progress = (CustomCircleProgressBar) findViewById(R.id.updatefirmwareactivity_layout_updateText_progress);
        progress_txt = (TextView) findViewById(R.id.updatefirmwareactivity_layout_updateText_progress_txt);

        callbacks = new EinkClient.EinkClienteCallbacks() {
            @Override
            public void BluetootScanResult(RxBleDevice rxBleDevice) {

            }

            @Override
            public void EventBTConnectState(String s) {

            }

            @Override
            public void UserMessage(EventUserMessage eventUserMessage) {
                // 44: download progress "done/total"; 45: download finished
                if (eventUserMessage.getId() == EventUserMessage.HAND_WRITINT_TRANS_DATA_SENT) {
                    String progressText = eventUserMessage.getMessage().substring(EventUserMessage.HAND_WRITINT_TRANS_DATA_SENT_STR.length());
                    String[] parts = progressText.split("/");
                    int sent = Integer.valueOf(parts[0]);
                    int total = Integer.valueOf(parts[1]);

                    // The transfer fills only the first half of the bar: with a maximum of 100, 30
                    // of 60 sent gives 100*30/120 = 25, and a complete transfer gives 50.
                    // Multiplying before dividing keeps integer division from rounding small
                    // fractions down to zero.
                    int progress = updateText_progress.getMaxProgress() * sent / (total * 2);
                    updateText_progress.setProgress(progress);
                    progress_txt.setText(getText(R.string.done) + " " + progress + "%");
                } else if (eventUserMessage.getId() == EventUserMessage.HAND_WRITINT_TRANS_DATA_SUCCESS) {
                    // The handler and runnable are created later in onCreate but before Init runs
                    // on focus, so they are already set when this branch fires.
                    handler.postDelayed(runnable, 1000);
                }
            }
        };

        einkClient = ((MyApplication) this.getApplication()).getEinkClient();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick adds 2: with a maximum of 100 and the bar at 50 after the transfer,
                // the ticks reach 52, 54 … 100. The 26th tick computes 102, which ends the screen
                // about 26 seconds after success.
                int progress = (int) (updateText_progress.getProgress() + 2.0f);
                if (progress > updateText_progress.getMaxProgress()) {
                    handler.removeCallbacks(runnable);
                    // RESULT_OK is reported to the caller only on this path; leaving the screen
                    // any other way gives the default result.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    updateText_progress.setProgress(progress);
                    progress_txt.setText(getText(R.string.done) + " " + progress + "%");
                    handler.postDelayed(this, 1000);
                }
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !updateStarted) {
            // Runs on the first focus gain only: focus coming back (a dialog or the notification
            // shade closed) must not re-initialise the client or start the update again mid-way.
            updateStarted = true;
            einkClient.Init(callbacks, null, 1);
            einkClient.StartHandWritingUpdate(getIntent().getStringExtra("Path"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress timer reposts itself; it must not outlive the screen.
        handler.removeCallbacks(runnable);
    }
}
