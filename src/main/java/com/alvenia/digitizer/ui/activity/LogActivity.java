/*
 * Debug screen for a connected Bluetooth LE device. It shows the application's log buffer and
 * sends text commands as BleWriteEvent posts on EventBus. BleResponseEvent replies re-enable the
 * sending button and show or save the result. It also stores handwriting min and max values in
 * preferences. onResume switches the app to DEBUG connect mode and shows the loading dialog when
 * no device is connected; onPause switches back to NORMAL. Each command button except OTA disables
 * itself until its reply arrives.
 */
package com.alvenia.digitizer.ui.activity;

import common.lib.android.util.tools.PreferenceUtil;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.event.ProgressDismissEvent;
import com.alvenia.digitizer.ui.base.BaseActivity;
import com.polidea.rxandroidble.RxBleConnection;

import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.logactivity_layout)
public class LogActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    @ViewInject(R.id.logactivity_layout_toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.logactivity_layout_back)
    private ImageButton backButton;
    @ViewInject(R.id.logactivity_layout_log)
    private TextView logTextView;
    @ViewInject(R.id.logactivity_layout_clear)
    private Button clearButton;
    @ViewInject(R.id.logactivity_layout_getLog)
    private Button getLogButton;
    @ViewInject(R.id.logactivity_layout_setLogLV)
    private Button setLogLevelButton;
    @ViewInject(R.id.logactivity_layout_logLv_edit)
    private EditText logLevelInput;
    @ViewInject(R.id.logactivity_layout_setBLE_OTA)
    private Button bleOtaButton;
    @ViewInject(R.id.logactivity_layout_getbleVersion)
    private Button getBleVersionButton;
    @ViewInject(R.id.logactivity_layout_bleVersion)
    private TextView bleVersionText;
    @ViewInject(R.id.logactivity_layout_handwrting_edit_min)
    private EditText handwritingMinInput;
    @ViewInject(R.id.logactivity_layout_handwrting_edit_max)
    private EditText handwritingMaxInput;
    @ViewInject(R.id.logactivity_layout_handwrting)
    private Button handwritingButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        initViews();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because a toolbar was set on the line before.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DigitizerApplication.getInstance().setConnectMode(ConnectMode.DEBUG);
        // The dialog shows when there is no device or its state is anything other than CONNECTED,
        // and only a ProgressDismissEvent closes it.
        if (DigitizerApplication.getInstance().getConnectedDevice() == null || DigitizerApplication.getInstance().getConnectedDevice().getConnectionState() != RxBleConnection.RxBleConnectionState.CONNECTED) {
            loadingDialog.show();//显示加载对话框
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProgressDismissEvent event) {
        loadingDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restoring NORMAL on pause keeps DEBUG mode limited to the time this screen is in front.
        DigitizerApplication.getInstance().setConnectMode(ConnectMode.NORMAL);
    }

    private void initViews() {
        // Defaults of 4.5 and 1.0 apply until the handwriting button first saves values under
        // these same keys.
        float max = PreferenceUtil.getFloat(this,"MAX_HANDWRITING",4.5F);
        float min = PreferenceUtil.getFloat(this,"MIN_HANDWRITING",1.0F);
        handwritingMaxInput.setText(String.valueOf(max));
        handwritingMinInput.setText(String.valueOf(min));

        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        getLogButton.setOnClickListener(this);
        setLogLevelButton.setOnClickListener(this);
        getBleVersionButton.setOnClickListener(this);
        // OTA is bound to long press only, so a plain tap on it does nothing.
        bleOtaButton.setOnLongClickListener(this);
        // A snapshot of the buffer at creation; later log entries do not appear until the screen
        // is recreated.
        logTextView.setText(DigitizerApplication.getInstance().getLogBuffer().toString());
        handwritingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logactivity_layout_back:
                finish();
                break;
            case R.id.logactivity_layout_clear:
                // Clears the application-wide buffer itself, not just this view.
                DigitizerApplication.getInstance().getLogBuffer().setLength(0);
                logTextView.setText("");
                break;
            case R.id.logactivity_layout_getLog:
                // Re-enabled only when the AI+LOG_END reply arrives. Every command ends with CR
                // LF.
                getLogButton.setEnabled(false);
                BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
                writeEvent.setData("AI+GETLOG\r\n".getBytes());
                EventBus.getDefault().post(writeEvent);
                break;
            case R.id.logactivity_layout_getbleVersion:
                // Re-enabled only by a reply starting with BLEVER=.
                getBleVersionButton.setEnabled(false);
                BleWriteEvent bleVersionEvent = new BleWriteEvent(BluetoothAction.WRITE);
                bleVersionEvent.setData("AI+BLEVER\r\n".getBytes());
                EventBus.getDefault().post(bleVersionEvent);
                break;
            case R.id.logactivity_layout_handwrting:
                String minStr = handwritingMinInput.getText().toString();
                String maxStr = handwritingMaxInput.getText().toString();
                float max;
                float min;
                // Both values must parse before either is saved; a bad min such as "abc" shows the
                // error and saves nothing.
                try{
                    min = Float.parseFloat(minStr);
                    max = Float.parseFloat(maxStr);
                }catch (Exception e){
                    e.printStackTrace();
                    Snackbar.make(handwritingButton,"请正确输入",Snackbar.LENGTH_LONG).show();
                    return;
                }
                PreferenceUtil.putFloat(this,"MAX_HANDWRITING",max);
                PreferenceUtil.putFloat(this,"MIN_HANDWRITING",min);

                Snackbar.make(handwritingButton,"设置成功",Snackbar.LENGTH_LONG).show();
                break;
            case R.id.logactivity_layout_setLogLV:
                // Disabled before validation and re-enabled at once on bad input. With valid input
                // it stays disabled until LOGLEVEL=OK or LOGLEVEL=ERR arrives.
                setLogLevelButton.setEnabled(false);
                int level;
                try {
                    // Integer.valueOf throws NumberFormatException for empty text too, which
                    // becomes -1 and fails the range check.
                    level = Integer.valueOf(logLevelInput.getText().toString());
                } catch (NumberFormatException e) {
                    //无法解析时按非法等级处理
                    level = -1;
                }
                // Accepted levels are 0 to 3. For example, "2" sends AI+LOGLEVEL=2 and "5" shows
                // the error.
                if (level < 0 || level > 3) {
                    Snackbar.make(setLogLevelButton, "需要正确填写等级", Snackbar.LENGTH_LONG).show();
                    setLogLevelButton.setEnabled(true);
                    return;
                }
                BleWriteEvent logLvChangeEvent = new BleWriteEvent(BluetoothAction.WRITE);
                logLvChangeEvent.setData(("AI+LOGLEVEL=" + level + "\r\n").getBytes());
                EventBus.getDefault().post(logLvChangeEvent);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.logactivity_layout_setBLE_OTA:
                BleWriteEvent bleWriteEvent = new BleWriteEvent(BluetoothAction.WRITE);
                bleWriteEvent.setData("AI+BLEOTA\r\n".getBytes());
                EventBus.getDefault().post(bleWriteEvent);
                break;
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleResponseEvent event) {
        // Replies are matched by exact text or prefix; anything unmatched is ignored.
        if (event.getResponse().equals("LOGLEVEL=OK")) {
            setLogLevelButton.setEnabled(true);
            Snackbar.make(setLogLevelButton, "LOGLEVEL设置成功", Snackbar.LENGTH_LONG).show();
        } else if (event.getResponse().equals("LOGLEVEL=ERR")) {
            setLogLevelButton.setEnabled(true);
            Snackbar.make(setLogLevelButton, "LOGLEVEL设置失败", Snackbar.LENGTH_LONG).show();
        } else if (event.getResponse().startsWith("BLEVER=")) {
            getBleVersionButton.setEnabled(true);
            // For example, BLEVER=1.2 displays as 1.2; the pattern has no regex metacharacters, so
            // replaceAll acts as a plain removal.
            String version = event.getResponse().replaceAll("BLEVER=", "");
            bleVersionText.setText(version);
        } else if (event.getResponse().equals("AI+LOG_BEGIN")) {
            //日志开始，无需处理
        } else if (event.getResponse().equals("AI+LOG_END")) {
            getLogButton.setEnabled(true);
            // The event's data bytes are what get written to the file.
            saveLogToFile(event.getData());
        } else if (event.getResponse().equals("BLEOTA=OK")) {
            Snackbar.make(setLogLevelButton, "BLE已经进入OTA模式", Snackbar.LENGTH_LONG).show();
        }
    }

    private void saveLogToFile(byte[] logData) {
        // A fixed path; FileOutputStream opened without append replaces the previous log each
        // time.
        String path = "/mnt/sdcard/einklog.txt";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            fos.write(logData);
            fos.flush();
            Snackbar.make(setLogLevelButton, "写入到einklog.txt文件中", Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(setLogLevelButton, "写入einklog.txt文件失败", Snackbar.LENGTH_LONG).show();
        } finally {
            // The stream is closed on both the success and the failure path, and a failed close is
            // only printed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
