/*
 * Keeps two pairs of pixel sizes in the app preferences and derives the touch panel's aspect ratio
 * from the application instance. Setters write through the caller's Context while getters read
 * through DigitizerApplication's instance, and each getter reads the exact key its setter writes.
 */
package com.alvenia.digitizer.util;

import android.content.Context;

import com.alvenia.digitizer.DigitizerApplication;

import common.lib.android.util.tools.PreferenceUtil;

/**
 * Two sizes, kept in the prefs: the gallery's thumbnail cell (THUMB_WIDTH/HEIGHT) and the drawing
 * pad of the screens (SIGNATUREPAD_WIDTH/HEIGHT).
 */
public class DisplayUtil {

    /**
     * The key string here must match the one getThumbWidth reads; the same pairing holds for every
     * setter and getter below.
     */
    public static void setThumbWidth(Context context, int width) {
        PreferenceUtil.putInt(context, "THUMB_WIDTH", width);
    }

    public static void setThumbHeight(Context context, int height) {
        PreferenceUtil.putInt(context, "THUMB_HEIGHT", height);
    }

    public static int getThumbWidth() {
        return PreferenceUtil.getInt(DigitizerApplication.getInstance(), "THUMB_WIDTH");
    }

    public static int getThumbHeight() {
        return PreferenceUtil.getInt(DigitizerApplication.getInstance(), "THUMB_HEIGHT");
    }

    /**
     * Height over width of the pad's touch panel, e.g. 1510 / 1080.
     */
    public static float getHeightRatio() {
        DigitizerApplication app = DigitizerApplication.getInstance();
        // The float cast makes the division fractional, so 1510 / 1080 gives about 1.398 instead
        // of 1; with width 0 the result is Infinity, or NaN when height is also 0.
        return app.getDeviceTpHeight() / (float) app.getDeviceTpWidth();
    }

    /**
     * ViewHelper.configure reads these pad sizes back and lays out an unmeasured view with them
     * only when both are above 0.
     */
    public static void setPadWidth(Context context, int width) {
        PreferenceUtil.putInt(context, "SIGNATUREPAD_WIDTH", width);
    }

    public static void setPadHeight(Context context, int height) {
        PreferenceUtil.putInt(context, "SIGNATUREPAD_HEIGHT", height);
    }

    public static int getPadWidth() {
        return PreferenceUtil.getInt(DigitizerApplication.getInstance(), "SIGNATUREPAD_WIDTH");
    }

    public static int getPadHeight() {
        return PreferenceUtil.getInt(DigitizerApplication.getInstance(), "SIGNATUREPAD_HEIGHT");
    }
}
