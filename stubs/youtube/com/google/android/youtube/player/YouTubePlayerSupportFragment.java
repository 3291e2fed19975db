// Stand-in for Google's YouTube Android Player API (com.google.android.youtube.player), which is
// in no registry here. Written from the app's calls (FragYoutube, ActYoutubePlayer); it holds only
// the members those classes use.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * An androidx Fragment holding a plain stand-in player: initialize() hands the listener a player
 * whose loaded video's id the fragment's view shows.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView view;
    private String videoId;

    public YouTubePlayerSupportFragment() {
    }

    /** Calls listener.onInitializationSuccess at once, on the calling thread, with a new player. */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // developerKey is ignored; the real fragment connects to the YouTube service before
        // answering.
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void loadVideo(String id) {
                videoId = id;
                play();
            }

            @Override
            public void release() {
                videoId = null;
                play();
            }
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        play();
        return view;
    }

    /** A video loaded before the view exists shows once it is made. */
    private void play() {
        if (view != null)
            view.setText(videoId);
    }
}
