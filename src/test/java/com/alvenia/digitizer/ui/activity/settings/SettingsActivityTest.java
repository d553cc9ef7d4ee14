/*
 * Tests the settings screen: how it shows the pad's name, sync time, battery and link state, and
 * which screen each row starts. Each test has the app's services running and a Pad built but not
 * linked; tests that need a link call Screens.connect. The helpers open the screen, tap a row and
 * report the class of the next started activity, or read the link-state label. Further tests cover
 * Bluetooth going off, pairing refused during sync, and the battery icon refreshing on resume.
 */
package com.alvenia.digitizer.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.MainActivity;
import com.alvenia.digitizer.ui.activity.guide.GuideSelectDeviceActivity;
import com.alvenia.digitizer.ui.activity.guide.GuideSetDeviceNameActivity;

import common.lib.android.util.tools.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.Pad;
import host.Services;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String MAC = "C0:4D:00:00:00:01";
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();
    private Pad pad;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Services.startRequested();
        // Not linked here; only the tests that need a connected pad call Screens.connect.
        pad = new Pad("Pad One", MAC);
    }

    @After
    public void tearDown() {
        screens.close();
        pad.close();
    }

    private SettingsActivity open() {
        // as the main screen's settings button opens it
        return screens.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    /**
     * Taps the row and returns the class name of the next started activity, or null when the tap
     * started nothing.
     */
    private String opened(SettingsActivity screen, int row) {
        screen.findViewById(row).performClick();
        Intent intent = screens.next();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String state(SettingsActivity screen) {
        return ((TextView) screen.findViewById(R.id.setting_name_connectType)).getText().toString();
    }

    @Test
    public void itShowsTheConnectedPadAndEachRowOpensTheScreenItNames() {
        Screens.connect(pad, MAC);
        PreferenceUtil.putString(app, "DEVICE_NAME", "Pad 01");
        // A level of "60" is expected to show the half battery icon.
        PreferenceUtil.putString(app, "DEVICE_POWER", "60");
        PreferenceUtil.putLong(app, "UPDATE_TIME", 1500000000000L);
        SettingsActivity screen = open();
        assertEquals("Pad 01", ((TextView) screen.findViewById(R.id.settingsactivity_layout_deviceName)).getText().toString());
        // The expected text is formatted the same way the screen is checked, so the test holds in
        // any time zone.
        assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(1500000000000L)),
                ((TextView) screen.findViewById(R.id.settingsactivity_layout_sync)).getText().toString());
        assertEquals(R.mipmap.power_half, shadowOf(((ImageView) screen.findViewById(R.id.settingsactivity_layout_battery))
                .getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.setting_connect_tip), state(screen));
        // The Log row stays hidden while WRITE is not set.
        assertEquals(View.GONE, screen.findViewById(R.id.settingsactivity_layout_log_ly).getVisibility());

        assertEquals(AboutActivity.class.getName(), opened(screen, R.id.settingsactivity_layout_about_ly));
        assertEquals(WallpaperActivity.class.getName(), opened(screen, R.id.settingsactivity_layout_wallpaper_ly));
        assertEquals(GuideSetDeviceNameActivity.class.getName(), opened(screen, R.id.settingsactivity_layout_deviceName_ly));
        screen.findViewById(R.id.setting_name_ly).performClick();
        Intent pairing = screens.next();
        assertEquals(GuideSelectDeviceActivity.class.getName(), pairing.getComponent().getClassName());
        // Pairing again is marked as a re-guide through the REGUIDE extra.
        assertTrue(pairing.getBooleanExtra("REGUIDE", false));
        // Back starts the main screen and also finishes settings.
        assertEquals(MainActivity.class.getName(), opened(screen, R.id.settingsactivity_layout_back));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothTurnedOffShowsThePadUnconnectedAndRenamingIsNoLongerOffered() throws Exception {
        Screens.connect(pad, MAC);
        SettingsActivity screen = open();
        assertEquals(app.getString(R.string.setting_connect_tip), state(screen));
        pad.bluetoothOff();
        // until polls until the label turns to the unconnected text after Bluetooth went off.
        Screens.until(() -> app.getString(R.string.setting_unconnect_tip).equals(state(screen)));
        // With no link the name row starts no screen.
        assertNull(opened(screen, R.id.settingsactivity_layout_deviceName_ly));
    }

    @Test
    public void whileSyncingPairingAgainIsRefused() {
        // OFMODE is set before opening, so the screen sees the app already syncing.
        app.setConnectMode(ConnectMode.OFMODE);
        SettingsActivity screen = open();
        assertNull(opened(screen, R.id.setting_name_ly));
        // Instead of starting pairing, the tap shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theBatteryShowsWhenTheScreenComesBackAfterThePadReportedItsLevel() {
        // Built with its own controller, not through screens, so the test can pause and resume it
        // by hand.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup();
        ImageView battery = settings.get().findViewById(R.id.settingsactivity_layout_battery);
        // With no level stored yet, the battery icon is hidden.
        assertEquals(View.GONE, battery.getVisibility());
        settings.pause();     // e.g. About opened
        // The level is stored while the screen is paused; resume has to read it again to show it.
        PreferenceUtil.putString(app, "DEVICE_POWER", "80");
        settings.resume();
        assertEquals(View.VISIBLE, battery.getVisibility());
        // A level of "80" shows the full battery icon.
        assertEquals(R.mipmap.power_full, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // Torn down here because screens.close does not know this controller.
        settings.pause().stop().destroy();
    }
}
