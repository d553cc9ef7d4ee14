package com.alvenia.digitizer.ui.custom.provider;

import android.net.Uri;

/**
 * The addresses PaletteProvider serves.
 */
public final class PaletteContract {
    public static final String AUTHORITY = "com.melretro.wkpaintsample.provider.Palette";

    public static final class Palettes {
        /** The whole palette table. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/palettes");
    }
}
