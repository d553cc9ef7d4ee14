package com.alvenia.digitizer.ui.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.ui.Screens;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GuideSetDeviceNameActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void theNewNameIsSentAndKeptOnlyOnceThePadAcceptsIt() {
        PreferenceUtil.putString(app, "DEVICE_NAME", "Pad 01");
        // as the settings' name row opens it
        GuideSetDeviceNameActivity screen = screens.open(GuideSetDeviceNameActivity.class,
                new Intent(app, GuideSetDeviceNameActivity.class).putExtra("REGUIDE", true));
        EditText name = screen.findViewById(R.id.guidesetdevicenameactivity_layout_deviceName);
        assertEquals("Pad 01", name.getText().toString());

        screen.findViewById(R.id.guidesetdevicenameactivity_layout_deviceName_clear).performClick();
        name.setText("   ");
        screen.findViewById(R.id.guidesetdevicenameactivity_layout_next).performClick();
        assertTrue(screens.commands.isEmpty());

        // at most 24 bytes: a 30-letter name is cut
        name.setText("Desk pad in the meeting room 2");
        assertEquals("Desk pad in the meeting ", name.getText().toString());
        name.setText("Desk pad");
        screen.findViewById(R.id.guidesetdevicenameactivity_layout_next).performClick();
        assertEquals(Collections.singletonList("WRITE:AI+NAME=Desk pad"), screens.commands);

        EventBus.getDefault().post(new BleResponseEvent("NAME=ERR"));
        assertEquals("Pad 01", PreferenceUtil.getString(app, "DEVICE_NAME", ""));
        assertFalse(screen.isFinishing());
        EventBus.getDefault().post(new BleResponseEvent("NAME=OK"));
        assertEquals("Desk pad", PreferenceUtil.getString(app, "DEVICE_NAME", ""));
        assertTrue(screen.isFinishing());
    }
}
