/*
 * Checks where the splash screen leads after launch. With no FIRST_USE preference stored, it
 * starts ProtocolActivity once one second has passed, finishes itself and sets the gallery
 * thumbnail size. Once FIRST_USE is false, it starts MainActivity instead. Screens opens each
 * activity, moves the clock and reports the next started intent, and tearDown closes it after
 * every test.
 */
package com.alvenia.digitizer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.guide.ProtocolActivity;
import com.alvenia.digitizer.util.DisplayUtil;

import common.lib.android.util.tools.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Screens screens = new Screens();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void freshInstallGoesToTheProtocolAfterOneSecondAndSizesTheGalleryCells() {
        // The splash is opened with the app's launcher intent, so it starts the way a home-screen
        // tap would.
        SplashActivity splash = screens.open(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // 320 px wide at density 1: two columns of (320 - 24) / 2, as tall as the pad's 1510 / 1080.
        assertEquals(148, DisplayUtil.getThumbWidth());
        assertEquals(206, DisplayUtil.getThumbHeight());
        // At 900 ms the one-second delay has not run out, so no screen has been started yet.
        Screens.pass(900);
        assertNull(screens.next());
        // The last 100 ms reach the full 1000 ms, and only then does the protocol screen follow.
        Screens.pass(100);
        screens.follow(ProtocolActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterTheGuideItGoesToTheMainScreen() {
        // FIRST_USE set to false marks the guide as done, so the same one-second delay leads to
        // the main screen instead of the protocol.
        PreferenceUtil.putBoolean(app, "FIRST_USE", false);
        screens.open(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Screens.pass(1000);
        assertEquals(MainActivity.class.getName(), screens.next().getComponent().getClassName());
    }
}
