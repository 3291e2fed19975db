package common.lib.utility;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.security.MessageDigest;

/**
 * Logging and small string helpers shared by the library and the app.
 */
public class Util {

    private static final String TAG = "I2L";

    public static void log(String msg) {
        // String.valueOf turns null into "null", so Log is never handed a null message.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(int value) {
        Log.d(TAG, String.valueOf(value));
    }

    public static void logTest(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * Null becomes "", any other value comes back as it is.
     */
    public static String IsEmpty(String value) {
        return value == null ? "" : value;
    }

    public static void showStackTrace(String msg, boolean isError) {
        // Errors carry a new Throwable so the log shows the caller's stack; warnings go without
        // it.
        if (isError)
            Log.e(TAG, String.valueOf(msg), new Throwable());
        else
            Log.w(TAG, String.valueOf(msg));
    }

    public static String stringToMD5(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            // Null is hashed as an empty string. Each byte becomes two lowercase hex digits,
            // giving 32 characters.
            for (byte b : md.digest(IsEmpty(value).getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Null when the digest or the encoding is not available.
            return null;
        }
    }

    public static int convertDipToPixel(Context context, float dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 11 dip at density 1.5 gives
        // 16.5 + 0.5, which is 17.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The fragment whose tag names the top back stack entry, or null when the stack is empty.
     */
    public static Fragment getLastestFragmentFromBackstack(FragmentManager fm) {
        int count = fm.getBackStackEntryCount();
        if (count == 0)
            return null;
        // The entry's name is looked up as a tag, so this finds the fragment only if it was added
        // with that name as its tag.
        return fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
    }
}
