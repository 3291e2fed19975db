/*
 * Callbacks the audio service makes on each registered client, one per playback event.
 */
package common.lib.media;

public interface AudioPlayerServiceInterface {
    void onPlayerPlaySuccess();
    void onPlayerPlayError();
    void onPlayerPlayCompletion();
    void onPlayerPlayLoading();
    void onPlayerPlayPause();
    void onPlayerPlayStop();
    void onPlayerPlaySeeking();
}
