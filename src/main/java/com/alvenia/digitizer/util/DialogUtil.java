package com.alvenia.digitizer.util;

import android.content.Context;

import cc.cloudist.acplibrary.ACProgressFlower;

public class DialogUtil {

    /**
     * The spinner shown while a screen waits; back closes it.
     */
    public static ACProgressFlower createLoadingDialog(Context context) {
        ACProgressFlower dialog = new ACProgressFlower(context);
        dialog.setCancelable(true);
        return dialog;
    }
}
