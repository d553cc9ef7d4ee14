package com.alvenia.digitizer.ui.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.MainActivity;
import com.alvenia.digitizer.ui.activity.settings.SettingsActivity;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuideCompleteActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void itAsksThePadAboutItselfStoresTheRepliesAndDoneOpensTheMainScreen() {
        // as the device selection opens it once connected on the first run
        GuideCompleteActivity screen = screens.open(GuideCompleteActivity.class,
                new Intent(app, GuideCompleteActivity.class).putExtra("REGUIDE", false));
        assertTrue(PreferenceUtil.getLong(app, "UPDATE_TIME", 0) > 0);
        Screens.pass(200);
        assertEquals(Arrays.asList("WRITE:AI+VER", "WRITE:AI+TPPARAMS", "WRITE:AI+PRODID"), screens.commands);

        EventBus.getDefault().post(new BleResponseEvent("VER=1210"));
        EventBus.getDefault().post(new BleResponseEvent("TPPARAMS=1200,1600,2048"));
        EventBus.getDefault().post(new BleResponseEvent("PRODID=7"));
        assertEquals("1210", PreferenceUtil.getString(app, "FIRMWARE_VERSION", ""));
        assertEquals(1200, app.getDeviceTpWidth());
        assertEquals(1600, app.getDeviceTpHeight());
        assertEquals(2048, app.getDeviceTpPressure());
        assertEquals("7", PreferenceUtil.getString(app, "DEVICE_PRODID", ""));

        screen.findViewById(R.id.guidecompleteactivity_layout_done).performClick();
        assertEquals(MainActivity.class.getName(), screens.next().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inARerunOfTheGuideDoneReturnsPastTheSettings() {
        SettingsActivity settings = screens.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        GuideCompleteActivity screen = screens.open(GuideCompleteActivity.class,
                new Intent(app, GuideCompleteActivity.class).putExtra("REGUIDE", true));
        screen.findViewById(R.id.guidecompleteactivity_layout_done).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(screen.isFinishing());
        assertNull(screens.next());
    }
}
