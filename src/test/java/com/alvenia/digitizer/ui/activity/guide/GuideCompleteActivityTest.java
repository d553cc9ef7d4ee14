/*
 * Checks that Done on the completion screen, when opened with REGUIDE true, finishes both the
 * completion screen and the SettingsActivity beneath it. SettingsActivity is opened first so that
 * it sits under the completion screen, the way it does when the guide is run again from the
 * settings.
 */
package com.alvenia.digitizer.ui.activity.guide;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideCompleteActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void inARerunOfTheGuideDoneReturnsPastTheSettings() {
        SettingsActivity settings = screens.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        GuideCompleteActivity screen = screens.open(GuideCompleteActivity.class,
                new Intent(app, GuideCompleteActivity.class).putExtra("REGUIDE", true));
        screen.findViewById(R.id.guidecompleteactivity_layout_done).performClick();
        // Done on a rerun closes the settings screen as well, so the user returns to what was open
        // before the settings.
        assertTrue(settings.isFinishing());
        assertTrue(screen.isFinishing());
        // No intent is started here, whereas on the first run Done starts MainActivity.
        assertNull(screens.next());
    }
}
