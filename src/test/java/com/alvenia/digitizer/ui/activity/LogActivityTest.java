/*
 * Reaches the debug log screen as a user would, through the main screen and its settings, and
 * checks its buttons against a Pad connected through Screens. Screens records the replies the
 * screen gets, while pad.received() lists, in order, the commands the pad took, so the first
 * test's last assertion covers every command sent in all its steps. The first test connects before
 * opening, so no spinner shows; the last opens without a pad and gets the spinner.
 */
package com.alvenia.digitizer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.event.ProgressDismissEvent;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.settings.SettingsActivity;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.Pad;
import host.Services;

/** The debug log screen, reached from the main screen's settings, with the stand-in pad. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    private static final String MAC = "C0:4D:00:00:00:01";
    /**
     * Screens registers itself on EventBus when the test instance is built, before setUp; close
     * unregisters it.
     */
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
        // Set before any screen opens.
        PreferenceUtil.putBoolean(app, "WRITE", true);
    }

    @After
    public void tearDown() {
        screens.close();
        pad.close();
    }

    /** Main screen, its settings button, the settings' log row. */
    private LogActivity open() {
        MainActivity main = screens.open(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.mainactivity_layout_settings).performClick();
        SettingsActivity settings = screens.follow(SettingsActivity.class);
        View row = settings.findViewById(R.id.settingsactivity_layout_log_ly);
        // performClick works on hidden views too, so this check shows that a user could actually
        // see the log row.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        return screens.follow(LogActivity.class);
    }

    @Test
    public void eachButtonSendsItsCommandAndTheReplyEndsOrShowsIt() {
        // Connected before the screen opens, so the screen finds a connected pad and shows no
        // spinner.
        Screens.connect(pad, MAC);
        // Written by the test so that the BLE version step can show that its reply leaves this
        // value as it is.
        PreferenceUtil.putString(app, "FIRMWARE_VERSION", "1210");
        // Appended before the screen opens and shown there followed by a newline.
        app.appendLog("notify:POWER=80");
        LogActivity screen = open();
        assertEquals(ConnectMode.DEBUG, app.getConnectMode());
        assertFalse(screen.loadingDialog.isShowing());
        assertTrue(((TextView) screen.findViewById(R.id.logactivity_layout_log)).getText().toString()
                .contains("notify:POWER=80\n"));

        View getLog = screen.findViewById(R.id.logactivity_layout_getLog);
        getLog.performClick();
        // The button stays disabled from the click until the pad's reply arrives.
        assertFalse(getLog.isEnabled());
        Screens.until(getLog::isEnabled);
        // the host has no /mnt/sdcard, so the log file cannot be written
        TextView snackbar = screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals("写入einklog.txt文件失败", snackbar.getText().toString());

        EditText level = screen.findViewById(R.id.logactivity_layout_logLv_edit);
        View set = screen.findViewById(R.id.logactivity_layout_setLogLV);
        level.setText("4");
        // With "4" the button stays enabled and nothing reaches the pad: the received list below
        // holds only the level 2 command.
        set.performClick();
        assertTrue(set.isEnabled());
        level.setText("2");
        set.performClick();
        // With "2" a command is sent and the button waits for the reply.
        assertFalse(set.isEnabled());
        Screens.until(set::isEnabled);

        screen.findViewById(R.id.logactivity_layout_getbleVersion).performClick();
        TextView bleVersion = screen.findViewById(R.id.logactivity_layout_bleVersion);
        // Waits for the pad's BLE version reply to appear in the field.
        Screens.until(() -> "1.0.0".contentEquals(bleVersion.getText()));
        // the BLE chip's version is not the firmware's
        assertEquals("1210", PreferenceUtil.getString(app, "FIRMWARE_VERSION", ""));

        // The OTA command is sent on a long click; the test waits for the "BLEOTA=OK" reply.
        screen.findViewById(R.id.logactivity_layout_setBLE_OTA).performLongClick();
        Screens.until(() -> screens.replies.contains("BLEOTA=OK"));
        // Exactly four commands, in click order; the level 4 attempt added none.
        assertEquals(Arrays.asList("AI+GETLOG", "AI+LOGLEVEL=2", "AI+BLEVER", "AI+BLEOTA"), pad.received());
    }

    @Test
    public void handwritingFieldsTakeDecimalsTypedKeyByKey() {
        // Opened without connecting the pad; the fields work anyway.
        LogActivity screen = open();
        type(screen.findViewById(R.id.logactivity_layout_handwrting_edit_min), "1.5");
        type(screen.findViewById(R.id.logactivity_layout_handwrting_edit_max), "4.25");
        screen.findViewById(R.id.logactivity_layout_handwrting).performClick();
        // Compared with zero delta: 1.5 and 4.25 are exact in binary floating point.
        assertEquals(1.5f, PreferenceUtil.getFloat(app, "MIN_HANDWRITING", 0f), 0f);
        assertEquals(4.25f, PreferenceUtil.getFloat(app, "MAX_HANDWRITING", 0f), 0f);
    }

    /** Clears the field, then presses each digit or the period key as a keyboard would. */
    private static void type(EditText field, String text) {
        field.setText("");
        for (char c : text.toCharArray()) {
            // Only digits and the period are mapped: '4' gives KEYCODE_0 + 4, i.e. KEYCODE_4, so
            // "1.5" presses 1, period, 5.
            int key = c == '.' ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + c - '0';
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Fails if the field's input rules dropped any key, for example the period.
        assertEquals(text, field.getText().toString());
    }

    @Test
    public void withoutAConnectedPadASpinnerCoversTheScreenUntilDismissed() {
        // With no connected pad the spinner is showing as soon as the screen opens.
        LogActivity screen = open();
        assertTrue(screen.loadingDialog.isShowing());
        EventBus.getDefault().post(new ProgressDismissEvent());
        // Checked straight after posting, with no wait, so the dismissal happens while the post is
        // handled.
        assertFalse(screen.loadingDialog.isShowing());
    }
}
