/*
 * Shown once a device has connected during the guide. 200 ms after creation it posts three write
 * events asking the device for its firmware version, tablet parameters and product id, and right
 * away stores the current time under "UPDATE_TIME". The device's replies come in as
 * BleResponseEvent on the main thread. onDeviceInfoEvent tells them apart by prefix and keeps each
 * value in DeviceInfo or in preferences. The done button leads on to the main page, or back past
 * the settings page when re-guiding, and then closes this page.
 */
package com.alvenia.digitizer.ui.activity.guide;

import common.lib.android.util.tools.PreferenceUtil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.alvenia.digitizer.R;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.ui.activity.MainActivity;
import com.alvenia.digitizer.ui.activity.settings.SettingsActivity;
import com.alvenia.digitizer.ui.base.GuideBaseActivity;
import com.alvenia.digitizer.util.ActivityCollector;
import com.alvenia.digitizer.util.DeviceInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 用于引导完成的页面
 */

@ContentView(R.layout.guidecompleteactivity_layout)
public class GuideCompleteActivity extends GuideBaseActivity implements View.OnClickListener {
    @ViewInject(R.id.guidecompleteactivity_layout_done)
    private Button doneButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupListeners();

        // 延时发送
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sent in this order, 200 ms after onCreate, on the main thread's looper. Each
                // reply comes back through onDeviceInfoEvent.
                requestVersion();
                requestTpParams();
                requestProdId();
            }
        }, 200);

        // Written during onCreate, before the delayed requests are sent, so the time is saved even
        // if the device never answers.
        PreferenceUtil.putLong(this, "UPDATE_TIME", System.currentTimeMillis());
    }

    private void setupListeners() {
        this.doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guidecompleteactivity_layout_done:

                // When isReguideMode() is true, the settings page is closed instead of opening
                // MainActivity. The scan page passes its own mode on in the "REGUIDE" extra.
                // Either way this page then finishes.
                if (!isReguideMode()) {
                    startActivity(new Intent(this, MainActivity.class));
                } else {
                    ActivityCollector.finishActivity(SettingsActivity.class);
                }

                finish();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceInfoEvent(final BleResponseEvent event) {
        try {
            // The prefixes are tested in order, so a reply holding both "VER=" and "TPPARAMS="
            // counts only as a version. replace strips every copy of the prefix, not only a
            // leading one: "VER=1.2" becomes "1.2". Replies matching none are ignored. An
            // exception, such as from a null response, is only logged.
            if (event.getResponse().contains("VER=")) {
                DeviceInfo.setVersion(event.getResponse().replace("VER=", ""));
            } else if (event.getResponse().contains("TPPARAMS=")) {
                DeviceInfo.setTpParams(event.getResponse().replace("TPPARAMS=", ""));
            } else if (event.getResponse().contains("PRODID=")) {
                PreferenceUtil.putString(this, "DEVICE_PRODID", event.getResponse().replace("PRODID=", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取固件版本号
     */
    private void requestVersion() {
        // The command is the ASCII text ended by CR LF, encoded with the platform default charset.
        // It is handed to whichever subscriber acts on WRITE events.
        BleWriteEvent event = new BleWriteEvent(BluetoothAction.WRITE);
        event.setData("AI+VER\r\n".getBytes());
        EventBus.getDefault().post(event);
    }

    /**
     * 获取数位板属性信息
     */
    private void requestTpParams() {
        BleWriteEvent event = new BleWriteEvent(BluetoothAction.WRITE);
        event.setData("AI+TPPARAMS\r\n".getBytes());
        EventBus.getDefault().post(event);
    }

    private void requestProdId() {
        BleWriteEvent event = new BleWriteEvent(BluetoothAction.WRITE);
        event.setData("AI+PRODID\r\n".getBytes());
        EventBus.getDefault().post(event);
    }
}
