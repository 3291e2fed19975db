// Stand-in for Google's YouTube Android Player API (com.google.android.youtube.player), which is
// in no registry here. Written from the app's calls (FragYoutube, ActYoutubePlayer); it holds only
// the members those classes use.
package com.google.android.youtube.player;

/**
 * A YouTube player, handed out by YouTubePlayerSupportFragment.initialize.
 */
public interface YouTubePlayer {

    /** Loads and plays the video with the given id. */
    void loadVideo(String videoId);

    /** Frees the player. */
    void release();

    /** Something that can initialize a player; passed back to the listener. */
    interface Provider {
    }

    /** Told how player initialization ended. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
