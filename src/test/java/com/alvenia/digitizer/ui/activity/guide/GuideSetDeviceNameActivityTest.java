/*
 * Tests renaming the connected pad, both from the settings name row and when the rename screen is
 * opened directly. Before each test the app gets location permissions and an enabled Bluetooth
 * adapter, its services start, and a fresh Pad is linked to the app through Screens.connect. The
 * name "Pad One" is stored under DEVICE_NAME so the app and the pad agree before any rename. Each
 * test drives screens through the Screens helper, then checks the pad's received commands, the
 * stored preference and the app's connected device. tearDown closes the screens before closing the
 * pad.
 */
package com.alvenia.digitizer.ui.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.settings.SettingsActivity;

import common.lib.android.util.tools.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import host.Pad;
import host.Services;

/** Renaming the connected stand-in pad. */
@RunWith(RobolectricTestRunner.class)
public class GuideSetDeviceNameActivityTest {
    /**
     * The same address is given to the Pad and to Screens.connect, so the app's link ends at this
     * pad.
     */
    private static final String MAC = "C0:4D:00:00:00:01";
    /**
     * Opens and follows activities for the tests; any screens it opened are closed in tearDown.
     */
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();
    /**
     * Built fresh in each setUp and closed in each tearDown, so received commands never carry over
     * between tests.
     */
    private Pad pad;

    @Before
    public void setUp() {
        // Both location permissions are granted before anything connects, as Android asks for them
        // on Bluetooth scanning paths.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Services.startRequested();
        pad = new Pad("Pad One", MAC);
        Screens.connect(pad, MAC);
        // Matches the pad's own name, so the rename screen should open prefilled with "Pad One".
        PreferenceUtil.putString(app, "DEVICE_NAME", "Pad One");
    }

    @After
    public void tearDown() {
        screens.close();
        pad.close();
    }

    @Test
    public void theSettingsNameRowRenamesTheConnectedPad() {
        // The screen is reached through the settings row rather than opened directly, so the row's
        // intent is exercised too.
        SettingsActivity settings = screens.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.settingsactivity_layout_deviceName_ly).performClick();
        GuideSetDeviceNameActivity screen = screens.follow(GuideSetDeviceNameActivity.class);
        EditText name = screen.findViewById(R.id.guidesetdevicenameactivity_layout_deviceName);
        // The field starts from the stored DEVICE_NAME, not empty.
        assertEquals("Pad One", name.getText().toString());

        name.setText("Desk pad");
        screen.findViewById(R.id.guidesetdevicenameactivity_layout_next).performClick();
        // until polls until the screen starts finishing, which only happens here after the rename
        // went through.
        Screens.until(screen::isFinishing);
        // The rename is the last command the pad received: the "AI+NAME=" prefix followed by the
        // typed text.
        assertEquals("AI+NAME=Desk pad", pad.received().get(pad.received().size() - 1));
        assertEquals("Desk pad", PreferenceUtil.getString(app, "DEVICE_NAME", ""));
        assertEquals("Desk pad", app.getConnectedDevice().getName());
    }

    @Test
    public void anEmptyNameIsNotSentALongOneIsCutAndARefusedOneIsNotKept() {
        // The pad refuses every name from here on; its refusal shows up as a "NAME=ERR" reply,
        // awaited further down.
        pad.refuseNames(true);
        // as the settings' name row opens it
        GuideSetDeviceNameActivity screen = screens.open(GuideSetDeviceNameActivity.class,
                new Intent(app, GuideSetDeviceNameActivity.class).putExtra("REGUIDE", true));
        EditText name = screen.findViewById(R.id.guidesetdevicenameactivity_layout_deviceName);
        // Cleared so that only commands sent from this screen are counted below.
        screens.commands.clear();
        screen.findViewById(R.id.guidesetdevicenameactivity_layout_deviceName_clear).performClick();
        assertEquals("", name.getText().toString());
        screen.findViewById(R.id.guidesetdevicenameactivity_layout_next).performClick();
        name.setText("   ");
        screen.findViewById(R.id.guidesetdevicenameactivity_layout_next).performClick();
        // Neither the empty field nor one holding only spaces produced a command.
        assertTrue(screens.commands.isEmpty());

        // at most 24 bytes: a 30-letter name is cut
        name.setText("Desk pad in the meeting room 2");
        // The field keeps 24 characters: "Desk pad in the meeting " is 24 long, so "room 2" is
        // cut.
        assertEquals("Desk pad in the meeting ", name.getText().toString());
        screen.findViewById(R.id.guidesetdevicenameactivity_layout_next).performClick();
        // The sent name is 23 characters with its trailing space gone; screens logs the write with
        // a "WRITE:" prefix.
        assertEquals(Collections.singletonList("WRITE:AI+NAME=Desk pad in the meeting"), screens.commands);
        Screens.until(() -> screens.replies.contains("NAME=ERR"));
        // After the refusal arrives, 100 ms more are let pass so any late handling is done before
        // the stored name is checked.
        Screens.elapse(100);
        assertEquals("Pad One", PreferenceUtil.getString(app, "DEVICE_NAME", ""));
        assertEquals("Pad One", app.getConnectedDevice().getName());
        // A refused name keeps the rename screen open for another try.
        assertFalse(screen.isFinishing());
    }
}
