/*
 * Tests the protocol screen as shown on first use: its agree button is visible, and tapping it
 * records that first use is over, starts device selection and finishes the protocol screen.
 */
package com.alvenia.digitizer.ui.activity.guide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.Screens;

import common.lib.android.util.tools.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {
    private final Screens screens = new Screens();
    /**
     * A plain application context is enough here, as it only builds the intent and reads
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void agreeEndsTheFirstUseAndGoesToDeviceSelection() {
        // as the splash opens it on a fresh install
        ProtocolActivity protocol = screens.open(ProtocolActivity.class, new Intent(app, ProtocolActivity.class));
        TextView agree = protocol.findViewById(R.id.protocolactivity_layout_agree);
        assertTrue(agree.isShown());
        agree.performClick();
        // The getter's default is true, so false proves agree stored FIRST_USE as false.
        assertFalse(PreferenceUtil.getBoolean(app, "FIRST_USE", true));
        // The agree click must have started device selection, which follow then opens.
        screens.follow(GuideSelectDeviceActivity.class);
        assertTrue(protocol.isFinishing());
    }
}
