package com.alvenia.einksdk.wkpaintview.utils;

import android.util.Log;

public class LogUtil {

    /**
     * Developer trace, logged at debug level.
     */
    public static void dev(String tag, String msg) {
        Log.d(tag, msg);
    }
}
