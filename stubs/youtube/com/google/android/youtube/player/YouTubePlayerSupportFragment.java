// Stand-in for Google's YouTube Android Player API (com.google.android.youtube.player), which is
// in no registry here. Written from the app's calls (FragYoutube, ActYoutubePlayer); it holds only
// the members those classes use.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * An androidx Fragment holding a YouTube player: initialize() hands the listener a player that
 * plays a loaded video in the fragment's view, a WebView on YouTube's embedded player page.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private WebView webView;
    private String videoId;

    public YouTubePlayerSupportFragment() {
    }

    /** Calls listener.onInitializationSuccess at once, on the calling thread, with a new player. */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void loadVideo(String id) {
                videoId = id;
                play();
            }

            @Override
            public void release() {
                videoId = null;
                if (webView != null)
                    webView.loadUrl("about:blank");
            }
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        play();
        return webView;
    }

    /** A video loaded before the view exists plays once it is made. */
    private void play() {
        if (webView != null && videoId != null)
            webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
    }
}
