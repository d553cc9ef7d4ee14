package com.alvenia.digitizer.util;

import com.alvenia.digitizer.DigitizerApplication;

import common.lib.android.util.tools.PreferenceUtil;

/**
 * Stores what the pad reports about itself in the prefs that the screens read.
 */
public class DeviceInfo {

    /**
     * The firmware version from "VER=n", a number such as 1210 for v1.2.10.
     */
    public static void setVersion(String version) {
        PreferenceUtil.putString(DigitizerApplication.getInstance(), "FIRMWARE_VERSION", version.trim());
    }

    /**
     * The touch panel from "TPPARAMS=width,height,pressure" (decimal): the largest x, y and
     * pressure the pad sends.
     */
    public static void setTpParams(String params) {
        String[] values = params.trim().split(",");
        if (values.length < 3) {
            return;
        }
        try {
            int width = Integer.parseInt(values[0].trim());
            int height = Integer.parseInt(values[1].trim());
            int pressure = Integer.parseInt(values[2].trim());
            DigitizerApplication app = DigitizerApplication.getInstance();
            PreferenceUtil.putInt(app, "DEVICE_TP_WIDTH", width);
            PreferenceUtil.putInt(app, "DEVICE_TP_HEIGHT", height);
            PreferenceUtil.putInt(app, "DEVICE_TP_PRESSURE", pressure);
        } catch (NumberFormatException ignored) {
        }
    }
}
