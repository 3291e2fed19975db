package common.lib.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import common.lib.CommonConstant;

public class PermissionCheck {

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Asks for all the permissions with MY_PERMISSION_ALL when one is missing, and then returns
     * true: the answer comes to the activity's onRequestPermissionsResult.
     */
    public static boolean checkAllPermission(Activity act) {
        // Before M these permissions are granted at install, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(act, permission) != PackageManager.PERMISSION_GRANTED) {
                // Requests the whole list, not only the missing permission, so one answer covers
                // both.
                ActivityCompat.requestPermissions(act, PERMISSIONS, CommonConstant.MY_PERMISSION_ALL);
                return true;
            }
        }
        return false;
    }
}
