/*
 * Reports whether the default locale's language code is "zh", in any region.
 */
package com.alvenia.digitizer.util;

import java.util.Locale;

public class LocaleUtil {

    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
