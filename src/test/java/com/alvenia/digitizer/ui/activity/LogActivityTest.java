package com.alvenia.digitizer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.ProgressDismissEvent;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.settings.SettingsActivity;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void itShowsTheLogAndSendsOnlyValidLogLevels() {
        PreferenceUtil.putBoolean(app, "WRITE", true);
        app.appendLog("notify:POWER=80");
        SettingsActivity settings = screens.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        View row = settings.findViewById(R.id.settingsactivity_layout_log_ly);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        LogActivity screen = screens.follow(LogActivity.class);
        assertEquals(ConnectMode.DEBUG, app.getConnectMode());
        assertEquals("notify:POWER=80\n", ((TextView) screen.findViewById(R.id.logactivity_layout_log)).getText().toString());
        // no pad: the spinner waits for the main screen's word
        assertTrue(screen.loadingDialog.isShowing());
        EventBus.getDefault().post(new ProgressDismissEvent());
        assertFalse(screen.loadingDialog.isShowing());

        EditText level = screen.findViewById(R.id.logactivity_layout_logLv_edit);
        View set = screen.findViewById(R.id.logactivity_layout_setLogLV);
        screens.commands.clear();
        level.setText("4");
        set.performClick();
        assertTrue(screens.commands.isEmpty());
        assertTrue(set.isEnabled());
        level.setText("2");
        set.performClick();
        assertEquals(Collections.singletonList("WRITE:AI+LOGLEVEL=2"), screens.commands);
        assertFalse(set.isEnabled());
        EventBus.getDefault().post(new BleResponseEvent("LOGLEVEL=OK"));
        assertTrue(set.isEnabled());

        screen.findViewById(R.id.logactivity_layout_getbleVersion).performClick();
        EventBus.getDefault().post(new BleResponseEvent("BLEVER=3.1"));
        assertEquals("3.1", ((TextView) screen.findViewById(R.id.logactivity_layout_bleVersion)).getText().toString());
    }
}
