// Stand-in for Google's YouTube Android Player API (com.google.android.youtube.player), which is
// in no registry here. Written from the app's calls (FragYoutube, ActYoutubePlayer); it holds only
// the members those classes use.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

/**
 * The outcome of checking for, or initializing, the YouTube player service. The stand-in's
 * player always initializes, so SUCCESS is its only outcome.
 */
public enum YouTubeInitializationResult {
    /**
     * The real enum also lists failures, such as SERVICE_MISSING.
     */
    SUCCESS;

    /** True when the user could fix the problem; SUCCESS is no problem. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog to fix a recoverable error; null, as there is none. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return null;
    }
}
