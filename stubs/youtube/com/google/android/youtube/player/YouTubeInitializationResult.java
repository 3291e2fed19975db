// Stand-in for Google's YouTube Android Player API (com.google.android.youtube.player), which is
// in no registry here. Written from the app's calls (FragYoutube, ActYoutubePlayer); it holds only
// the members those classes use.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The outcome of checking for, or initializing, the YouTube player service.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    private static final String YOUTUBE_STORE_URL =
            "https://play.google.com/store/apps/details?id=com.google.android.youtube";

    /** True when the user can fix the problem, here by installing the YouTube app. */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /**
     * A dialog that asks the user to install the YouTube app; its button opens the app's store
     * page with startActivityForResult(intent, requestCode). Returns null when the result is not
     * a recoverable error.
     */
    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        if (!isUserRecoverableError()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("YouTube")
                .setMessage("This video needs the YouTube app, which is not installed.")
                .setPositiveButton("Get YouTube", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_STORE_URL));
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            // No store or browser on this device: nothing more can be offered.
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
