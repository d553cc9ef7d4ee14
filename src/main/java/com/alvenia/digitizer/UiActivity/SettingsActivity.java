/*
 * Settings screen for the connected Bluetooth device: it shows the link state, the device name, a
 * battery icon and the last sync time, all taken from the application-wide EinkClient, and it
 * opens other screens from its rows. onCreate injects the views, wires the clicks and builds the
 * callback object, and onResume registers that object with the client. Each focus gain reads the
 * current state and asks for the battery level, whose reply later arrives in UserMessage. The
 * connection callback keeps the status label current between focus changes.
 */
package com.alvenia.digitizer.UiActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenia.digitizer.Base.MyApplication;
import common.lib.android.util.tools.PreferenceUtil;
import common.lib.android.util.tools.DateUtil;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.activity.guide.GuideSelectDeviceActivity;
import com.alvenia.digitizer.ui.activity.guide.GuideSetDeviceNameActivity;
import com.alvenia.digitizer.ui.activity.settings.AboutActivity;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.EinkClient.EinkClient;
import com.polidea.rxandroidble.RxBleDevice;

import java.text.SimpleDateFormat;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.old_settingsactivity_layout)
public class SettingsActivity extends Activity implements View.OnClickListener {
    @ViewInject(R.id.settingsactivity_layout_back)
    private ImageButton settingsactivity_layout_back;

    @ViewInject(R.id.setting_logo_ly)
    private RelativeLayout setting_logo_ly;

    @ViewInject(R.id.settingsactivity_layout_deviceName_ly)
    private RelativeLayout settingsactivity_layout_deviceName_ly;

    @ViewInject(R.id.settingsactivity_layout_wallpaper_ly)
    private RelativeLayout settingsactivity_layout_wallpaper_ly;

    @ViewInject(R.id.settingsactivity_layout_about_ly)
    private RelativeLayout settingsactivity_layout_about_ly;


    @ViewInject(R.id.settingsactivity_layout_deviceName)
    private TextView settingsactivity_layout_deviceName;

    @ViewInject(R.id.setting_name_connectType)
    private TextView setting_name_connectType;

    @ViewInject(R.id.settingsactivity_layout_battery)
    private ImageView settingsactivity_layout_battery;

    /**
     * Battery icons from lowest to full, indexed by percent / 25: 0–24 picks the first, 25–49 the
     * second, 50–74 the third, 75–99 the fourth, and exactly 100 picks the fifth.
     */
    public static final int[] powerPic = {
            R.mipmap.power_low,
            R.mipmap.power_quarter,
            R.mipmap.power_half_50,
            R.mipmap.power_half,
            R.mipmap.power_full};

    @ViewInject(R.id.settingsactivity_layout_sync)
    private TextView settingsactivity_layout_sync;

    private EinkClient einkClient;
    private EinkClient.EinkClienteCallbacks callbacks = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills every @ViewInject field and sets the layout named in @ContentView; the click
        // wiring below needs those fields to be non-null, so this must come first.
        x.view().inject(this);

        settingsactivity_layout_back.setOnClickListener(this);
        setting_logo_ly.setOnClickListener(this);
        settingsactivity_layout_deviceName_ly.setOnClickListener(this);
        settingsactivity_layout_wallpaper_ly.setOnClickListener(this);
        settingsactivity_layout_about_ly.setOnClickListener(this);

        einkClient = ((MyApplication)this.getApplication()).getEinkClient();

        callbacks = new EinkClient.EinkClienteCallbacks() {
            @Override
            public void BluetootScanResult(RxBleDevice dev) {
            }

            @Override
            public void EventBTConnectState(String state) {
                // Matches the state's text form exactly, so any other state, such as a connecting
                // one, leaves the label as it was.
                if (state.equals("RxBleConnectionState{DISCONNECTED}")) {
                    setting_name_connectType.setText(R.string.setting_unconnect_tip);
                } else if (state.equals("RxBleConnectionState{CONNECTED}")) {
                    setting_name_connectType.setText(R.string.setting_connect_tip);
                }
            }

            @Override
            public void UserMessage(EventUserMessage message) {
                // 41: battery level reply
                if (message.getId() == EventUserMessage.POWER_STATUS) {
                    // The reply text is the POWER_STATUS_STR prefix followed by "POWER=" and a
                    // number, and both prefixes are cut off before parsing, so "POWER=60" yields
                    // 60 and the third icon.
                    String powerReply = message.getMessage().substring(EventUserMessage.POWER_STATUS_STR.length());
                    int percent = Integer.valueOf(powerReply.substring("POWER=".length()));
                    settingsactivity_layout_battery.setImageResource(powerPic[percent / 25]);
                }
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, including returns from the screens opened in onClick, so the
        // labels are re-read whenever the screen comes back to the front. When no device is
        // connected, only the status label changes, and the name, battery and sync labels keep
        // their earlier values.
        if (hasFocus) {
            if (einkClient.IsBluetoothConnected()) {
                setting_name_connectType.setText(R.string.setting_connect_tip);
                settingsactivity_layout_deviceName.setText(einkClient.GetBluetoothName());
                einkClient.GetHandWritingPower();

                // Shows the last sync time stored under UPDATE_TIME as month, day, hour and
                // minute; when nothing has been stored, the current time is shown instead.
                String updateTime = DateUtil.format(PreferenceUtil.getLong(this, "UPDATE_TIME", System.currentTimeMillis()), (new SimpleDateFormat("MM月dd日 HH:mm")));
                settingsactivity_layout_sync.setText(updateTime);
            } else {
                setting_name_connectType.setText(R.string.setting_unconnect_tip);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen's callbacks each time it resumes, so the battery reply requested
        // on focus gain is delivered to this screen's UserMessage.
        einkClient.Init(callbacks, null, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back opens MainActivity as a new activity and then finishes this one, instead of
            // only returning to whatever started the settings screen.
            case R.id.settingsactivity_layout_back:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.setting_logo_ly:
                Intent reGuideintent = new Intent(this, GuideSelectDeviceActivity.class);
                // REGUIDE is set to true for both guide screens opened from here; what the flag
                // changes is decided inside those activities.
                reGuideintent.putExtra("REGUIDE", true);
                startActivity(reGuideintent);
                break;
            case R.id.settingsactivity_layout_deviceName_ly:
                Intent setDeviceNameIntent = new Intent(this, GuideSetDeviceNameActivity.class);
                setDeviceNameIntent.putExtra("REGUIDE", true);
                startActivity(setDeviceNameIntent);
                break;
            case R.id.settingsactivity_layout_wallpaper_ly:
                Intent wallpaperIntent = new Intent(this, WallpaperActivity.class);
                startActivity(wallpaperIntent);
                break;
            case R.id.settingsactivity_layout_about_ly:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
        }
    }
}
