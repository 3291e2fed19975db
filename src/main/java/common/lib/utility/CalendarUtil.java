package common.lib.utility;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarUtil {

    /**
     * Today as yyyyMMdd, digits only, so dates compare as integers.
     */
    public static String getDate() {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * "yyyy-MM-dd HH:mm:ss Z" as a time relative to now ("5 minutes ago"); the text as it is when it
     * doesn't parse.
     */
    public static String getTimeAgo(Context context, String date) {
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse(date).getTime();
            // Resolution is one minute, so anything under a minute reads as 0 minutes.
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (Exception e) {
            return Util.IsEmpty(date);
        }
    }

    /**
     * Milliseconds as mm:ss.
     */
    public static String getTimeFromMillisecond(long millisecond) {
        long seconds = millisecond / 1000;
        // Minutes don't roll into hours: 125000 ms gives "02:05", and 3725000 ms gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
