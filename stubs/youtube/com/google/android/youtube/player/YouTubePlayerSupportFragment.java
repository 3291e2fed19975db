// Stand-in for Google's YouTube Android Player API (com.google.android.youtube.player), which is
// in no registry here. Written from the app's calls (FragYoutube, ActYoutubePlayer); it holds only
// the members those classes use.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * An androidx Fragment that would hold a YouTube player. Its view is an empty FrameLayout, and
 * initialize() fails with SERVICE_MISSING, as on a device without the YouTube app.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    public YouTubePlayerSupportFragment() {
    }

    /**
     * Calls listener.onInitializationFailure(this, SERVICE_MISSING) directly, before returning,
     * on the calling thread.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
