/*
 * Reads package, device and screen values and resources, and starts the activities that open
 * links, dial, show the store, view, share, pick and capture. Intents go through the private
 * startActivity, which adds FLAG_ACTIVITY_NEW_TASK when the context isn't an Activity. File
 * intents turn paths into FileProvider content URIs with read or write grants. Picking and
 * capturing start from a Fragment with a CommonConstant request code, which that fragment's
 * onActivityResult receives.
 */
package common.lib.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Locale;

import common.lib.CommonConstant;

/**
 * Package, screen and intent helpers.
 */
public class SystemUtil {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // Any lookup failure gives null, which the version getters turn into 0 and "".
            return null;
        }
    }

    public static int getPackageVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getPackageVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : Util.IsEmpty(info.versionName);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguage(Context context) {
        // The context isn't used; the default locale's language code, such as "en", is returned.
        return Locale.getDefault().getLanguage();
    }

    /**
     * getSize on the default display gives the usable area, which can leave out system decorations
     * such as the navigation bar.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static float convertDipToPixel(Context context, int dip) {
        // Dip times density: 16 dip at density 2.0 gives 32.0 px, with no rounding.
        return dip * context.getResources().getDisplayMetrics().density;
    }

    public static float getPixelByDipID(Context context, int dimenRes) {
        // getDimension returns pixels already scaled for density, as a float.
        return context.getResources().getDimension(dimenRes);
    }

    /**
     * Throws Resources.NotFoundException when the colour resource is missing.
     */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setTextStyle(TextView textView, int styleRes) {
        TextViewCompat.setTextAppearance(textView, styleRes);
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a non-Activity context without a new-task flag throws, so the
        // flag is added in that case.
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openGoogleMarket(Context context, String packageName) {
        try {
            // The market scheme opens a store app. When no app handles it, the same page opens on
            // the web instead.
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void actionUrl(Context context, String url) {
        // Uri.parse doesn't validate, so a url no app can handle makes startActivity throw
        // ActivityNotFoundException to the caller.
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void actionDial(Context context, String telUrl) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl)));
    }

    /**
     * A content URI of the app's FileProvider for the file (a file URI before Android N).
     */
    public static Uri getFileToUri(Context context, File file) {
        // Before N a file URI is allowed. From N on, passing one in an intent throws, so the
        // authority "<package>.fileprovider" is used, which the manifest must declare with a path
        // covering the file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return Uri.fromFile(file);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return mime == null ? "*/*" : mime;
    }

    public static void actionFileOpen(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileToUri(context, new File(path)), getMimeType(path));
        // The read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, intent);
    }

    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, getFileToUri(context, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null chooser title leaves the system's default title.
        startActivity(context, Intent.createChooser(intent, null));
    }

    public static void updateGallery(Context context, String path) {
        // Scanning adds the file to the media store so galleries list it; no completion callback
        // is set.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void pickPictureIntent(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // EXTRA_ALLOW_MULTIPLE lets the picker return several images, which arrive in the result's
        // clip data rather than its data uri.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fragment.startActivityForResult(intent, CommonConstant.REQ_PHOTO);
    }

    public static void dispatchTakePictureIntent(Fragment fragment, File out) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the photo into out through the provider URI, which is why the write
        // grant is added. The result may carry no data, so the photo is read back from out.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileToUri(fragment.getContext(), out));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, CommonConstant.REQ_TAKE_PHOTO);
    }

    public static void dispatchTakeVideoIntent(Fragment fragment) {
        // No output is given, so the camera chooses where the video goes and returns its URI in
        // the result.
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), CommonConstant.REQ_VIDEO_CAPTURE);
    }

    /**
     * Shared by the video, audio and file pickers; only the MIME filter and the request code
     * differ.
     */
    private static void pickContent(Fragment fragment, String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void pickVideoIntent(Fragment fragment) {
        pickContent(fragment, "video/*", CommonConstant.REQ_VIDEO);
    }

    public static void pickAudioIntent(Fragment fragment) {
        pickContent(fragment, "audio/*", CommonConstant.REQ_AUDIO);
    }

    public static void pickFileIntent(Fragment fragment) {
        pickContent(fragment, "*/*", CommonConstant.REQ_FILE);
    }
}
