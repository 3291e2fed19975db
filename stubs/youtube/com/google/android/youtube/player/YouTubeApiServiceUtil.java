// Stand-in for Google's YouTube Android Player API (com.google.android.youtube.player), which is
// in no registry here. Written from the app's calls (FragYoutube, ActYoutubePlayer); it holds only
// the members those classes use.
package com.google.android.youtube.player;

import android.content.Context;

/**
 * Checks for the YouTube player service.
 */
public final class YouTubeApiServiceUtil {

    private YouTubeApiServiceUtil() {
    }

    /** The stand-in player is always there, so this answers SUCCESS. */
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        // The real check can report SERVICE_MISSING; this never does.
        return YouTubeInitializationResult.SUCCESS;
    }
}
