/*
 * Tests the About screen reached from the settings about row. It checks the version label, then
 * follows the protocol link: opened this way the protocol's agree button reads as a close button,
 * and tapping it finishes the screen without touching FIRST_USE or starting another screen.
 */
package com.alvenia.digitizer.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.guide.ProtocolActivity;

import common.lib.android.util.tools.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void theProtocolLinkOpensTheProtocolToReadOnly() {
        SettingsActivity settings = screens.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.settingsactivity_layout_about_ly).performClick();
        AboutActivity about = screens.follow(AboutActivity.class);
        // The version label's exact text is checked.
        assertEquals("Examplesoft Eink V1.2.1",
                ((TextView) about.findViewById(R.id.aboutactivity_layout_versionName)).getText().toString());

        about.findViewById(R.id.aboutactivity_layout_protocol).performClick();
        ProtocolActivity protocol = screens.follow(ProtocolActivity.class);
        TextView close = protocol.findViewById(R.id.protocolactivity_layout_agree);
        // Opened from About, the agree button carries the close_tip string instead of an agree
        // label.
        assertEquals(app.getString(R.string.close_tip), close.getText().toString());
        // FIRST_USE is set true just before the click so the check below can show that closing
        // left it unchanged.
        PreferenceUtil.putBoolean(app, "FIRST_USE", true);
        close.performClick();
        assertTrue(protocol.isFinishing());
        // The getter's default is false, so true can only come from the stored value surviving the
        // click.
        assertTrue(PreferenceUtil.getBoolean(app, "FIRST_USE", false));
        // next returns null when no activity was started, so closing opened nothing after the
        // protocol.
        assertNull(screens.next());
    }
}
