/*
 * Opens the main screen with a remembered pad MAC and the guide marked as done, then drives the
 * pad through advertising, refused connections and Bluetooth switched off during a scan. The tests
 * check the commands Screens records, the commands the pad received, the preferences the handshake
 * writes and the state label. All waits go through Screens.until or Screens.elapse, so the main
 * looper's clock and the Bluetooth threads move on together.
 */
package com.alvenia.digitizer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.ui.Screens;

import common.lib.android.util.tools.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import host.Pad;
import host.Services;

/** The main screen's own link to the remembered pad: auto-reconnect, handshake, battery. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityConnectionTest {
    private static final String MAC = "C0:4D:00:00:00:01";
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();
    private Pad pad;

    @Before
    public void setUp() throws Exception {
        // xUtils keeps one database open for the whole run: the main screen starts with no pictures
        app.getDbManager().delete(PictureBean.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Services.startRequested();
        pad = new Pad("Pad One", MAC);
        // as the guide left it
        PreferenceUtil.putBoolean(app, "FIRST_USE", false);
        // The remembered MAC is what makes the main screen connect to this pad by itself once it
        // is seen.
        PreferenceUtil.putString(app, "DEVICE_MAC", MAC);
    }

    @After
    public void tearDown() {
        screens.close();
        pad.close();
    }

    /** Opens the main screen as the splash does. */
    private TextView open() {
        MainActivity main = screens.open(MainActivity.class, new Intent(app, MainActivity.class));
        // The state label, which shows low battery, not connected, or nothing.
        return main.findViewById(R.id.mainactivity_layout_type);
    }

    @Test
    public void theRememberedPadIsConnectedWhenSeenAndAskedForItsDetailsBatteryAndTheTime() {
        // Set before advertising, so the power reply reports 15 and the label shows the low
        // battery text.
        pad.setPower(15);
        pad.advertise();
        TextView state = open();
        // "PAGE=0" is the last reply waited for; by then the handshake commands have all been
        // sent.
        Screens.until(() -> screens.replies.contains("PAGE=0"));
        List<String> received = pad.received();
        // The first four commands, in this order, followed by a clock setting made of twelve
        // digits.
        assertEquals("[AI+VER, AI+TPPARAMS, AI+PRODID, AI+POWER]", received.subList(0, 4).toString());
        assertTrue(received.get(4), received.get(4).matches("AI\\+RTC=\\d{12}"));
        // The handshake's replies are stored under these preference keys.
        assertEquals("1210", PreferenceUtil.getString(app, "FIRMWARE_VERSION", ""));
        assertEquals(1510, PreferenceUtil.getInt(app, "DEVICE_TP_HEIGHT", 0));
        assertEquals("1", PreferenceUtil.getString(app, "DEVICE_PRODID", ""));
        assertEquals("15", PreferenceUtil.getString(app, "DEVICE_POWER", ""));
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(app.getString(R.string.lowBattery), state.getText().toString());
    }

    @Test
    public void aRefusedConnectionIsTriedAgainTwoSecondsLater() {
        pad.refuseConnections(true);
        pad.advertise();
        TextView state = open();
        // First attempt, refused; the label then shows the not-connected text.
        Screens.until(() -> screens.commands.contains("CONNECT:" + MAC));
        Screens.until(() -> app.getString(R.string.unConnect).contentEquals(state.getText()));
        pad.refuseConnections(false);
        // Cleared so that any retry sent during the next 1.5 s would show up.
        screens.commands.clear();
        Screens.elapse(1500);
        // No command within 1.5 s of the refusal, so the retry comes later than that.
        assertTrue(screens.commands.isEmpty());
        Screens.until(pad::isNotifying);
        // Once connected the label is hidden.
        Screens.until(() -> state.getVisibility() == View.GONE);
    }

    @Test
    public void bluetoothTurnedOffWhileScanningAsksToTurnItOnAndThenThePadIsFound() throws Exception {
        // The pad is not advertising, so the screen keeps scanning.
        open();
        Screens.until(() -> screens.commands.contains("SCAN"));
        // Switched off mid-scan, the screen shows a dialog asking to turn Bluetooth on.
        pad.bluetoothOff();
        Screens.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Screens.press(app.getString(R.string.ok));
        // Pressing OK turns the adapter back on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        pad.advertise();
        pad.bluetoothOn();
        // The pad is found and connected after Bluetooth returns; notifying marks the finished
        // connection.
        Screens.until(pad::isNotifying);
    }
}
