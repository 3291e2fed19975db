/*
 * Callbacks that VideoPlayer sends to each registered listener whose getVideoUrl matches the url
 * it is playing. getVideoUrl decides which events a listener receives.
 */
package common.lib.media;

import android.media.MediaPlayer;

public interface VideoPlayerInterface {
    String getVideoUrl();
    void onPlayerBuffering(MediaPlayer mp, int percent);
    void onPlayerError(MediaPlayer mp, int what, int extra);
    void onPlayerCompletion(MediaPlayer mp);
    void onPlayerSeekComplete(MediaPlayer mp);
    void onPlayerStarted(MediaPlayer mp);
    void onPlayerPause();
    void onPlayerStop();
    void onPlayerStart();
}
