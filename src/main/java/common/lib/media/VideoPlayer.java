/*
 * Keeps one shared media player for the app and plays one url at a time on a caller-supplied
 * Surface, requesting audio focus before each start and giving it up on stop. start records a
 * resume position when the same url is restarted, stops and replaces the old player, then prepares
 * the new one asynchronously. The prepared callback seeks and begins playback. Player events and
 * each play, pause, stop and start call are relayed to registered listeners, but only to those
 * whose getVideoUrl matches the url now loaded. Audio focus changes drive play, pause and stop in
 * turn.
 */
package common.lib.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

import common.lib.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayer implements AudioManager.OnAudioFocusChangeListener {
    private static VideoPlayer ourInstance;

    /**
     * Creates the single instance lazily; only the context from the first call is kept, and later
     * ones are ignored.
     */
    public static VideoPlayer getInstance(Context ctx) {
        if (ourInstance == null)
            ourInstance = new VideoPlayer(ctx);
        return ourInstance;
    }

    /**
     * Used only to fetch the audio service when focus is requested.
     */
    private Context context;
    /**
     * Null until the first start that is granted audio focus; after that it is never set back to
     * null, only replaced on each granted start.
     */
    private StatefulMediaPlayer mediaPlayer;
    int lastPosition = 0; // playback position to resume from when restarting the same url
    /**
     * start sets it and stopVideo sets it to null; isMatching compares listener urls against it.
     */
    private String videoUrl;
    /**
     * Each notification walks the whole list but calls only entries whose url matches.
     */
    private List<VideoPlayerInterface> listenerList = new ArrayList<>();
    private AudioManager audioManager;
    /**
     * Built on API 26+ and kept so releaseAudioFocus can abandon the same request.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Null below API 21; on API 21 to 25 it is set on the player directly.
     */
    private AudioAttributes playbackAttributes;
    
    public String getVideoUrl() {
        return videoUrl;
    }

    private VideoPlayer(Context context) {
        this.context = context;
    }
    
    /**
     * True only for a player in LOADING, STARTED or PAUSED state; a null player, any other state
     * or a thrown exception gives false.
     */
    public boolean isValidMediaPlayer() {
        if( mediaPlayer == null ) {
            return false;
        }
        try {
            switch( getMediaState() ) {
                case LOADING:
                case STARTED:
                case PAUSED:
                    return true;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isPlaying() {
        if( mediaPlayer == null ) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    /**
     * True when a player exists and the stored url, passed through Util.IsEmpty, equals the given
     * one. Every listener notification is filtered through this.
     */
    public boolean isMatching(String videoUrl){
        if( mediaPlayer == null ) {
            return false;
        }
        if( Util.IsEmpty(getVideoUrl()).equals(videoUrl) ) {
            return true;
        }
        return false;
    }
        
    /**
     * @return the current player state, or EMPTY if there is no player
     */
    public StatefulMediaPlayer.MPStates getMediaState() {
        if( mediaPlayer == null ) {
            Util.showStackTrace("mediaPlayer is empty" , true);
            return StatefulMediaPlayer.MPStates.EMPTY;
        }
        return mediaPlayer.getState();
    }

    public void setSurface(Surface surface) {
        if( mediaPlayer == null ) {
            Util.showStackTrace("mediaPlayer is empty" , true);
            return;
        }
        mediaPlayer.setSurface(surface);
    }

    /**
     * Duplicates are ignored, so a listener added twice is still notified once per event.
     */
    public void addListener(VideoPlayerInterface vpi) {
        if( vpi != null ) {
            if (!listenerList.contains(vpi)) {
                listenerList.add(vpi);
            }
            Util.logTest("addListener " + listenerList.size() + ", " + vpi.getVideoUrl());
        }
    }

    /**
     * vpi must not be null here, since its getVideoUrl is called for the log after removal.
     */
    public void removeListener(VideoPlayerInterface vpi) {
        listenerList.remove(vpi);
        Util.logTest("removeListener " + listenerList.size() + ", " + vpi.getVideoUrl());
    }

    public void clearListener() {
        if( listenerList != null ) {
            listenerList.clear();
        }
    }

    /**
     * Pauses, then tells matching listeners; with no player nothing is paused or sent.
     */
    public void pauseVideo() {        
        if( mediaPlayer == null ) {
            Util.showStackTrace("mediaPlayer is empty" , true);
            return;
        }
        mediaPlayer.pause();
        if(listenerList.size() > 0) {
            for (VideoPlayerInterface vpi : listenerList) {
                if(vpi != null && isMatching(vpi.getVideoUrl())) {
                    vpi.onPlayerPause();
                }
            }
        }
    }

    public void seekTo(int loc) {        
        if( mediaPlayer == null ) {
            Util.showStackTrace("mediaPlayer is empty" , true);
            return;
        }
        mediaPlayer.seekTo(loc);
    }

    /**
     * Focus is abandoned and the player reset only when it is not empty. Listeners are told while
     * videoUrl still holds the url being stopped, since isMatching compares against it.
     */
    public void stopVideo() {        
        if( mediaPlayer == null ) {
            Util.showStackTrace("mediaPlayer is empty" , true);
            return;
        }
        if(!mediaPlayer.isEmpty()) {
            releaseAudioFocus();
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        if(listenerList.size() > 0) {
            for (VideoPlayerInterface vpi : listenerList) {
                if(vpi != null && isMatching(vpi.getVideoUrl())) {
                    vpi.onPlayerStop();
                }
            }
        }
        videoUrl = null;
    }

    /**
     * Resumes the existing player and reports onPlayerStarted; it neither loads nor prepares a
     * url.
     */
    public void playVideo() {        
        if( mediaPlayer == null ) {
            Util.showStackTrace("mediaPlayer is empty" , true);
            return;
        }
        mediaPlayer.start();
        if(listenerList.size() > 0) {
            for (VideoPlayerInterface vpi : listenerList) {
                if(vpi != null && isMatching(vpi.getVideoUrl())) {
                    vpi.onPlayerStarted(mediaPlayer);                    
                }
            }
        }
    }

    /**
     * Restarting the url already loaded in a valid player keeps its position. For example,
     * restarting the same url at 42000 ms sets lastPosition to 42000, and onPrepared seeks there
     * before starting. Any other url starts from 0.
     */
    public void start(String url, Surface s) throws Exception {
        if( isValidMediaPlayer() && isMatching(url) ) {
            lastPosition = mediaPlayer.getCurrentPosition();
        }
        else {
            lastPosition = 0;
        }
        // Stop runs before videoUrl is replaced, so onPlayerStop reaches the listeners of the old
        // url.
        stopVideo();
        videoUrl = url;
        // Only a granted request builds a new player. A refused or delayed result leaves the old
        // player as stopVideo left it, with videoUrl already set to the new url. A delayed result
        // is possible on API 26+ because the request accepts it.
        int result = setAudioFocus();
        if( result != AUDIOFOCUS_NONE && result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
            // The player it replaces is released, so its decoder does not stay held.
            if( mediaPlayer != null ) {
                mediaPlayer.release();
            }
            mediaPlayer = new StatefulMediaPlayer();
            // On API 21 to 25 the attributes are applied to the new player directly, since there
            // is no AudioFocusRequest to carry them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mediaPlayer.setAudioAttributes(playbackAttributes);
            }
            mediaPlayer.setSurface(s);
            mediaPlayer.setDataSource(url);
            // Preparation finishes asynchronously; playback begins in the prepared callback set by
            // setListener, not here.
            mediaPlayer.prepareAsync();
            setListener();
            // onPlayerStart signals that loading has begun; onPlayerStarted follows once the
            // prepared player is running.
            if(listenerList.size() > 0) {
                for (VideoPlayerInterface vpi : listenerList) {
                    if(vpi != null && isMatching(vpi.getVideoUrl())) {
                        vpi.onPlayerStart();
                    }
                }
            }
        }
    }

    /**
     * Throws unless a player exists and is loading, started or paused; getVideoHeight applies the
     * same checks.
     */
    public int getVideoWidth() throws Exception {
        if( mediaPlayer == null ) {
            throw new Exception("setMediaPlayer first");
        }
        if( !isValidMediaPlayer() ) {
            throw new Exception("mediaPlayer is not used");
        }
        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() throws Exception {
        if( mediaPlayer == null ) {
            throw new Exception("setMediaPlayer first");
        }
        if( !isValidMediaPlayer() ) {
            throw new Exception("mediaPlayer is not used");
        }
        return mediaPlayer.getVideoHeight();
    }

    /**
     * Throws rather than returning null before the first granted start.
     */
    public StatefulMediaPlayer getMediaPlayer() throws Exception {
        if( mediaPlayer == null ) {
            throw new Exception("setMediaPlayer first");
        }
        return mediaPlayer;
    }

    /**
     * Wires each player callback to the matching listeners. It must run for every new player,
     * because the callbacks belong to that instance.
     */
    private void setListener(){

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    // lastPosition is 0 unless start resumed the same url, so a new url plays from
                    // the beginning.
                    if( lastPosition > 0 ) {
                        seekTo(lastPosition);
                    }
                    mp.start();
                    if(listenerList.size() > 0) {
                        for (VideoPlayerInterface vpi : listenerList) {
                            if(vpi != null && isMatching(vpi.getVideoUrl())) {
                                vpi.onPlayerStarted(mp);
                            }
                        }
                    }                    
                } 
                catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if(listenerList.size() > 0) {
                    for (VideoPlayerInterface vpi : listenerList) {
                        if(vpi != null && isMatching(vpi.getVideoUrl())) {
                            vpi.onPlayerBuffering(mp, percent);
                        }
                    }
                }
            }
        });

        // Listeners are notified before stopVideo clears videoUrl, so isMatching still sees the
        // failing url. Returning true marks the error as handled, so the completion callback is
        // not also invoked.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if(listenerList.size() > 0) {
                    for (VideoPlayerInterface vpi : listenerList) {
                        if(vpi != null && isMatching(vpi.getVideoUrl())) {
                            vpi.onPlayerError(mp, what, extra);
                        }
                    }
                }
                stopVideo();
                return true;
            }
        });

        // After listeners hear of completion, the player is stopped and reset, which also abandons
        // audio focus.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(listenerList.size() > 0) {
                    for (VideoPlayerInterface vpi : listenerList) {
                        if(vpi != null && isMatching(vpi.getVideoUrl())) {
                            vpi.onPlayerCompletion(mp);
                        }
                    }
                }
                stopVideo();
            }
        });

        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if(listenerList.size() > 0) {
                    for (VideoPlayerInterface vpi : listenerList) {
                        if(vpi != null && isMatching(vpi.getVideoUrl())) {
                            vpi.onPlayerSeekComplete(mp);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checked together with the granted test in start, so only AUDIOFOCUS_REQUEST_GRANTED lets
     * start build a player.
     */
    private final static int AUDIOFOCUS_NONE = 0;

    /**
     * Requests permanent focus for media playback: through an AudioFocusRequest on API 26+, and
     * through the stream-based call below that. The attributes built here are also kept for start.
     */
    private int setAudioFocus() {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        playbackAttributes = null;
        int result;

        // Attributes for media playback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        }
        else {
            result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

        }
        return result;
    }

    /**
     * Does nothing until focus has first been requested, since audioManager is fetched only in
     * setAudioFocus. It abandons focus through the same API that setAudioFocus used.
     */
    private void releaseAudioFocus() {
        if( audioManager == null ) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        else {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Regaining focus resumes the current player and a permanent loss stops it. A duckable loss is
     * only logged, leaving playback as it is.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Util.logTest("AUDIOFOCUS_GAIN");
                playVideo();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Util.logTest("AUDIOFOCUS_LOSS");
                stopVideo();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Util.logTest("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: pause rather than stop,
                // since playback is likely to resume
                Util.logTest("AUDIOFOCUS_LOSS_TRANSIENT");
                pauseVideo();
                break;
        }
    }
}
