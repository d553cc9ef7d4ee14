/*
 * Shows the settings screen: the last sync time, whether a BLE device is connected, the stored
 * device name and battery level, and rows that open other screens. onCreate sets up the toolbar
 * and calls refreshSettings, which fills the sync time and attaches the click listeners. onResume
 * then re-reads the device name, battery level and connection state each time the screen comes to
 * the front. The two event subscribers update the connection text as Bluetooth and connection
 * events arrive on the main thread. The toolbar back button and the system back key both open
 * MainActivity on the way out.
 */
package com.alvenia.digitizer.ui.activity.settings;

import common.lib.android.util.tools.DateUtil;
import common.lib.android.util.tools.PreferenceUtil;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.event.BluetoothStateEvent;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.ui.activity.LogActivity;
import com.alvenia.digitizer.ui.activity.MainActivity;
import com.alvenia.digitizer.ui.activity.guide.GuideSelectDeviceActivity;
import com.alvenia.digitizer.ui.activity.guide.GuideSetDeviceNameActivity;
import com.alvenia.digitizer.ui.base.BaseActivity;
import com.alvenia.digitizer.util.LocaleUtil;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述：系统设置
 *
 */

@ContentView(R.layout.settingsactivity_layout)
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.settingsactivity_layout_toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.settingsactivity_layout_back)
    private ImageButton backButton;
    @ViewInject(R.id.settingsactivity_layout_about_ly)
    private RelativeLayout aboutLayout;
    @ViewInject(R.id.settingsactivity_layout_log_ly)
    private RelativeLayout logLayout;
    @ViewInject(R.id.settingsactivity_layout_deviceName_ly)
    private RelativeLayout deviceNameLayout;
    @ViewInject(R.id.settingsactivity_layout_deviceName)
    private TextView deviceNameText;
    @ViewInject(R.id.settingsactivity_layout_battery)
    private ImageView batteryIcon;
    @ViewInject(R.id.settingsactivity_layout_sync)
    private TextView syncText;
    @ViewInject(R.id.setting_name_ly)
    private RelativeLayout nameLayout;
    /**
     * Shows either the connected or the not-connected tip, and is written by refreshSettings,
     * onResume and both event subscribers.
     */
    @ViewInject(R.id.setting_name_connectType)
    private TextView connectTypeText;
    @ViewInject(R.id.settingsactivity_layout_wallpaper_ly)
    private RelativeLayout wallpaperLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        refreshSettings();
    }

    /**
     * Fills the sync time, sets the first connection text, attaches every row's listener and
     * decides whether the wallpaper and log rows are visible.
     */
    private void refreshSettings() {
        String syncTimeText;
        // Only the pattern depends on locale: Chinese uses month and day characters, other locales
        // a dash, and both end in hour:minute.
        if (LocaleUtil.isChinese()) {
            // With no stored UPDATE_TIME the current time is used, so a device that never synced
            // shows the moment the screen opened.
            syncTimeText = DateUtil
                    .format(
                            PreferenceUtil.getLong(SettingsActivity.this, "UPDATE_TIME",
                                    System.currentTimeMillis()), new SimpleDateFormat(
                                    "MM月dd日 HH:mm"));
        } else {
            syncTimeText = DateUtil
                    .format(
                            PreferenceUtil.getLong(SettingsActivity.this, "UPDATE_TIME",
                                    System.currentTimeMillis()), new SimpleDateFormat(
                                    "MM-dd HH:mm"));
        }

        // No device counts as not connected; CONNECTING and DISCONNECTING fall to default and
        // leave the text as it was, which on a fresh screen is the layout's own text.
        RxBleDevice device = DigitizerApplication.getInstance().getConnectedDevice();
        if (device == null) {
            connectTypeText.setText(R.string.setting_unconnect_tip);
        } else {

            switch (device.getConnectionState()) {
                case DISCONNECTED:
                    connectTypeText.setText(R.string.setting_unconnect_tip);
                    break;
                case CONNECTED:
                    connectTypeText.setText(R.string.setting_connect_tip);
                    break;
                default:
                    break;
            }
        }

        syncText.setText(syncTimeText);
        // All rows share this activity as their listener, and onClick tells them apart by view id.
        backButton.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        logLayout.setOnClickListener(this);
        deviceNameLayout.setOnClickListener(this);
        // The wallpaper row gets a listener only when it is shown, so a hidden row never opens
        // WallpaperActivity.
        if (DigitizerApplication.getInstance().isUseWallpaper()) {
            wallpaperLayout.setVisibility(View.VISIBLE);
            wallpaperLayout.setOnClickListener(this);
        } else {
            wallpaperLayout.setVisibility(View.GONE);
        }
        nameLayout.setOnClickListener(this);


        // The log row is visible only when the stored WRITE flag is true; its listener is attached
        // either way.
        if (PreferenceUtil.getBoolean(SettingsActivity.this, "WRITE", false)) {
            logLayout.setVisibility(View.VISIBLE);
        } else {
            logLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Installs the layout's toolbar as the action bar and hides its default title text.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Runs after onCreate and on every return to this screen, so values changed on other screens,
     * such as a new device name or battery level, appear here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // DEVICE_POWER is stored as a string. An empty or missing value hides the battery icon
            // entirely; a stored one shows it again.
            if (!TextUtils.isEmpty(PreferenceUtil
                    .getString(SettingsActivity.this, "DEVICE_POWER", ""))) {
                // A stored value that is not a number makes Integer.valueOf throw; the catch below
                // prints it, and the icon keeps its earlier visibility and image.
                int power = Integer.valueOf(PreferenceUtil.getString(SettingsActivity.this,
                        "DEVICE_POWER", ""));
                batteryIcon.setVisibility(View.VISIBLE);
                // Bands: 75 and up full, 51 to 74 half, exactly 50 its own image, 25 to 49
                // quarter, and anything below 25, negatives included, low; for example 60 gives
                // power_half.
                if (power >= 75) {
                    batteryIcon.setImageResource(R.mipmap.power_full);
                } else if (power < 75 && power > 50) {
                    batteryIcon.setImageResource(R.mipmap.power_half);
                } else if (power == 50) {
                    batteryIcon.setImageResource(R.mipmap.power_half_50);
                } else if (power < 50 && power >= 25) {
                    batteryIcon.setImageResource(R.mipmap.power_quarter);
                } else {
                    batteryIcon.setImageResource(R.mipmap.power_low);
                }
            } else {
                batteryIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        deviceNameText.setText(PreferenceUtil.getString(DigitizerApplication.getInstance(),
                "DEVICE_NAME", ""));
        // The same mapping as in refreshSettings, so on first display the connection text is set
        // twice, the second time here.
        RxBleDevice device = DigitizerApplication.getInstance().getConnectedDevice();
        if (device == null) {
            connectTypeText.setText(R.string.setting_unconnect_tip);
        } else {

            switch (device.getConnectionState()) {
                case DISCONNECTED:
                    connectTypeText.setText(R.string.setting_unconnect_tip);
                    break;
                case CONNECTED:
                    connectTypeText.setText(R.string.setting_connect_tip);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only STATE_OFF changes the text; other adapter states wait for a connection event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothStateEvent(BluetoothStateEvent event) {
        switch (event.getState()) {
            case BluetoothAdapter.STATE_OFF:
                connectTypeText.setText(R.string.setting_unconnect_tip);
                break;
            default:
                break;
        }
    }

    /**
     * Without an error, CONNECTED and DISCONNECTED set the text and other states leave it
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectionStateEvent event) {
        if (!event.isError()) {
            switch (event.getState()) {
                case DISCONNECTED:
                    connectTypeText.setText(R.string.setting_unconnect_tip);
                    break;
                case CONNECTED:
                    connectTypeText.setText(R.string.setting_connect_tip);
                    break;
                default:
                    break;
            }
        } else {
            // Any error is shown as not connected, whatever state the event carries.
            connectTypeText.setText(R.string.setting_unconnect_tip);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In OFMODE a dialog is shown in place of device selection; its OK handler does
            // nothing further.
            case R.id.setting_name_ly:
                if (DigitizerApplication.getInstance()
                        .getConnectMode() == ConnectMode.OFMODE) {
                    try {
                        new com.adorkable.iosdialog.AlertDialog(this)
                                .builder()
                                .setTitle(getString(R.string.syncing_tip))
                                .setMsg(getString(R.string.syncing_pair_tip))
                                .setCancelable(false).setPositiveButton(getString(R.string.ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {

                                    }
                                }).show();
                    } catch (Exception e) {
                        // Exceptions from building or showing the dialog are printed and ignored,
                        // so the tap just does nothing visible.
                        e.printStackTrace();
                    }
                } else {
                    final Intent intent = new Intent(SettingsActivity.this,
                            GuideSelectDeviceActivity.class);
                    // REGUIDE set to true is passed to the opened screen with the intent.
                    intent.putExtra("REGUIDE", true);
                    startActivity(intent);
                }
                break;
            case R.id.settingsactivity_layout_back:
                // The toolbar back button opens MainActivity and then finishes this screen.
                startActivity(new Intent(SettingsActivity.this,
                        MainActivity.class));
                finish();
                break;
            case R.id.settingsactivity_layout_about_ly:
                startActivity(new Intent(SettingsActivity.this,
                        AboutActivity.class));
                break;
            case R.id.settingsactivity_layout_log_ly:
                startActivity(new Intent(SettingsActivity.this,
                        LogActivity.class));
                break;
            case R.id.settingsactivity_layout_wallpaper_ly:
                startActivity(new Intent(SettingsActivity.this, WallpaperActivity.class));
                break;
            case R.id.settingsactivity_layout_deviceName_ly:
                // Renaming opens only while the connected device reports CONNECTED; otherwise the
                // tap is ignored.
                if (DigitizerApplication.getInstance().getConnectedDevice() != null
                        && DigitizerApplication.getInstance().getConnectedDevice().getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED) {
                    final Intent intent = new Intent(SettingsActivity.this, GuideSetDeviceNameActivity.class);
                    intent.putExtra("REGUIDE", true);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen, and MainActivity is then started over it.
        super.onBackPressed();
        startActivity(new Intent(SettingsActivity.this, MainActivity.class));
    }
}
