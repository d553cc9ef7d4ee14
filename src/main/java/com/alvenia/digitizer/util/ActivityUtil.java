package com.alvenia.digitizer.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Setup shared by the guide screens.
 */
public class ActivityUtil {

    /**
     * The guide's screens are laid out for portrait.
     */
    public static void setup(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
