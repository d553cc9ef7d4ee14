/*
 * Lets the user set the device name during the guide and sends it to the connected device over
 * Bluetooth. The field starts from the DEVICE_NAME preference, or from the connected device's own
 * name if none is stored, and a text watcher keeps it within 24 bytes. Tapping next posts an
 * "AI+NAME=" write event on EventBus and keeps the name in sentName. When a BleResponseEvent reads
 * "NAME=OK", that name is saved to DEVICE_NAME and the screen closes.
 */
package com.alvenia.digitizer.ui.activity.guide;

import common.lib.android.util.tools.PreferenceUtil;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.ui.base.GuideBaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.guidesetdevicenameactivity_layout)
public class GuideSetDeviceNameActivity extends GuideBaseActivity implements View.OnClickListener {
    @ViewInject(value = R.id.guidesetdevicenameactivity_layout_back)
    private ImageButton backButton;
    @ViewInject(value = R.id.guidesetdevicenameactivity_layout_deviceName)
    private EditText deviceNameInput;
    @ViewInject(value = R.id.guidesetdevicenameactivity_layout_deviceName_clear)
    private ImageButton clearButton;

    @ViewInject(value = R.id.guidesetdevicenameactivity_layout_next)
    private Button nextButton;
    /** The name last sent by "next", which "NAME=OK" confirms. */
    private String sentName;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

    }

    /**
     * The field is filled before the watcher is added, so a preset name longer than 24 bytes is
     * shown untrimmed until the next edit.
     */
    private void initViews() {

        // Get Devcie NameString and Set to EditText
        try {
            // An empty default stands for "no stored name" and falls through to the connected
            // device's name; any exception from either lookup is printed and setup carries on with
            // the field unchanged.
            String deviceName = PreferenceUtil.getString(GuideSetDeviceNameActivity.this, "DEVICE_NAME", "");

            if ("".equals(deviceName)) {
                deviceName = DigitizerApplication.getInstance().getConnectedDevice().getName();
            }

            if (null != deviceName) {
                deviceNameInput.setText(deviceName);
                deviceNameInput.setSelection(deviceName.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Limit the device name to 24 bytes
        deviceNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = deviceNameInput.getText().toString();
                int len = text.getBytes().length;
                while (len > 24) {
                    text = text.substring(0, text.length() - 1);
                    len = text.getBytes().length;
                    deviceNameInput.setText(text);
                }
                deviceNameInput.setSelection(text.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        clearButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        if (!isReguideMode()) {
            // Outside reguide mode the back button is removed from the layout, not just hidden.
            backButton.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleResponseEvent msg) {
        // Only exact strings match; any other response, "NAME=ERR" included, leaves the screen
        // open.
        if (msg.getResponse().equals("NAME=OK")) {
            // This saves the name sent by "next", even if the field has been edited since.
            PreferenceUtil.putString(DigitizerApplication.getInstance(), "DEVICE_NAME", sentName);
            finish();


        } else if (msg.getResponse().equals("NAME=ERR")) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guidesetdevicenameactivity_layout_next:
                try {
                    // Surrounding spaces are trimmed, and a blank name sends nothing.
                    String deviceName = deviceNameInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(deviceName)) {
                        BleWriteEvent writeEvent = new BleWriteEvent(BluetoothAction.WRITE);
                        // For the name "Pad" the payload is the bytes of "AI+NAME=Pad\r\n" in the
                        // default charset.
                        writeEvent.setData(("AI+NAME=" + deviceName + "\r\n").getBytes());
                        // Stored before posting, so it is already set if the response is delivered
                        // during the post.
                        sentName = deviceName;
                        EventBus.getDefault().post(writeEvent);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.guidesetdevicenameactivity_layout_back:
                finish();
                break;
            case R.id.guidesetdevicenameactivity_layout_deviceName_clear: {
                // Clearing passes through the text watcher, which finds zero bytes and only moves
                // the cursor.
                deviceNameInput.setText("");

                break;
            }
            default:
                break;
        }
    }
}
