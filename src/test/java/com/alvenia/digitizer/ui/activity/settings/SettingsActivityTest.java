package com.alvenia.digitizer.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.MainActivity;
import com.alvenia.digitizer.ui.activity.guide.GuideSelectDeviceActivity;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();

    @After
    public void tearDown() {
        screens.close();
    }

    private SettingsActivity open() {
        // as the main screen's settings button opens it
        return screens.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    private String opened(SettingsActivity screen, int row) {
        screen.findViewById(row).performClick();
        Intent intent = screens.next();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void itShowsThePadAndEachRowOpensTheScreenItNames() {
        PreferenceUtil.putString(app, "DEVICE_NAME", "Pad 01");
        PreferenceUtil.putString(app, "DEVICE_POWER", "60");
        PreferenceUtil.putLong(app, "UPDATE_TIME", 1500000000000L);
        SettingsActivity screen = open();
        assertEquals("Pad 01", ((TextView) screen.findViewById(R.id.settingsactivity_layout_deviceName)).getText().toString());
        assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(1500000000000L)),
                ((TextView) screen.findViewById(R.id.settingsactivity_layout_sync)).getText().toString());
        assertEquals(R.mipmap.power_half, shadowOf(((ImageView) screen.findViewById(R.id.settingsactivity_layout_battery))
                .getDrawable()).getCreatedFromResId());
        TextView state = screen.findViewById(R.id.setting_name_connectType);
        assertEquals(app.getString(R.string.setting_unconnect_tip), state.getText().toString());
        EventBus.getDefault().post(new ConnectionStateEvent(RxBleConnectionState.CONNECTED));
        assertEquals(app.getString(R.string.setting_connect_tip), state.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.settingsactivity_layout_log_ly).getVisibility());

        assertEquals(AboutActivity.class.getName(), opened(screen, R.id.settingsactivity_layout_about_ly));
        assertEquals(WallpaperActivity.class.getName(), opened(screen, R.id.settingsactivity_layout_wallpaper_ly));
        // renaming needs a connected pad
        assertNull(opened(screen, R.id.settingsactivity_layout_deviceName_ly));
        screen.findViewById(R.id.setting_name_ly).performClick();
        Intent pairing = screens.next();
        assertEquals(GuideSelectDeviceActivity.class.getName(), pairing.getComponent().getClassName());
        assertTrue(pairing.getBooleanExtra("REGUIDE", false));
        assertEquals(MainActivity.class.getName(), opened(screen, R.id.settingsactivity_layout_back));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void whileSyncingPairingAgainIsRefused() {
        app.setConnectMode(ConnectMode.OFMODE);
        SettingsActivity screen = open();
        assertNull(opened(screen, R.id.setting_name_ly));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
