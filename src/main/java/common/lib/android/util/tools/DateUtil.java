package common.lib.android.util.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * The day a picture was made, its title and gallery group.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static String format(long millis, SimpleDateFormat format) {
        return format.format(new Date(millis));
    }

    public static String getCurrentDate(String pattern) {
        return format(System.currentTimeMillis(), new SimpleDateFormat(pattern));
    }
}
