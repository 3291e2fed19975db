/*
 * Shows one YouTube video in a support fragment. The developer key and video id are read from the
 * arguments on first creation and from saved state after recreation, then player initialization
 * starts with this fragment as listener. On success the video is loaded unless the player restored
 * itself. onSaveInstanceState stores both values again so a recreated fragment finds them, and
 * onDestroy releases the player.
 */
package common.lib.media;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import common.lib.utility.Util;

public class FragYoutube extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {
    private YouTubePlayer player;
    private String devKey;
    private String videoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("onCreate");

        // Saved state takes priority. On first creation the arguments must carry both keys.
        if (savedInstanceState != null) {
            devKey = savedInstanceState.getString("DEVELOPER_KEY");
            videoId = savedInstanceState.getString("YOUTUBE_ID");
        } else {
            devKey = getArguments().getString("DEVELOPER_KEY");
            videoId = getArguments().getString("YOUTUBE_ID");
        }

        initialize(devKey, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("DEVELOPER_KEY", devKey);
        outState.putString("YOUTUBE_ID", videoId);
    }

    @Override
    public void onDestroy() {
        Util.log("onDestroy");

        if (player != null) {
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Util.log("onInitializationFailure = ");

        // A user-recoverable failure shows the library's error dialog with request code 0. Any
        // other failure other than SUCCESS becomes a long toast.
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(getActivity(), 0).show();

        } else if (result != YouTubeInitializationResult.SUCCESS) {
            String errorMessage = String.format("YouTubePlayer.onInitializationFailure(): %s",
                    result.toString());
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }

        player = null;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                        boolean wasRestored) {
        Util.log("onInitializationSuccess = " + wasRestored + ", " + videoId);
        // The player is kept so that onDestroy can release it.
        this.player = player;

        // When wasRestored is true, the player has resumed its own state, and loading again would
        // replace that. A null id loads nothing.
        if (!wasRestored && videoId != null) {
            player.loadVideo(videoId);
        }
    }
}
