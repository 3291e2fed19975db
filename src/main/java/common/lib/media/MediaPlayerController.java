/*
 * Routes show, hide, enable and disable calls to one controller chosen at construction: either the
 * inner default or one passed in. The default controller answers the android MediaController's
 * queries and commands by looking up the VideoPlayer singleton on every call, and acts only while
 * that player reports a valid state. The view and the shared player are never linked directly. A
 * live flag set at construction turns off seeking in the default controller. Both constructors
 * throw when a required argument is null.
 */
package common.lib.media;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

import common.lib.widget.TextureViewCustom;

/**
 * mediaplayer default controller
 *
 * Wraps either the built-in DefaultController, which drives the shared VideoPlayer
 * through an android MediaController anchored to the video view, or a custom
 * I2LMediaPlayerControl supplied by the caller.
 */
public class MediaPlayerController {
    /**
     * set custom controller
     */
    public interface I2LMediaPlayerControl {
        void show();
        void hide();
        void enable();
        void disable();
    }

    private Context mContext;
    private TextureViewCustom mVideoView;
    private I2LMediaPlayerControl mMediaController;
    /**
     * Read only by the default controller's seek checks; true makes both seek directions report
     * false.
     */
    private boolean mIsLive;

    /**
     * Uses the built-in controller; throws before any field is set if context or videoView is
     * null.
     */
    public MediaPlayerController(Context context, boolean isLive, TextureViewCustom videoView) throws Exception {
        if( context == null ) {
            throw new Exception("context is null");
        }
        if( videoView == null ) {
            throw new Exception("videoView is null");
        }

        mContext = context;
        mIsLive = isLive;
        mVideoView = videoView;

        // Must run after mContext and mVideoView are assigned, because the DefaultController
        // constructor reads both to build and anchor its MediaController.
        mMediaController =  new DefaultController();
    }

    /**
     * Same as the first constructor, but every call is handed to the given control, which must not
     * be null.
     */
    public MediaPlayerController(Context context, boolean isLive, TextureViewCustom videoView, I2LMediaPlayerControl cmc) throws Exception {
        if( context == null ) {
            throw new Exception("context is null");
        }
        if( videoView == null ) {
            throw new Exception("videoView is null");
        }
        if( cmc == null ) {
            throw new Exception("control is null");
        }

        mContext = context;
        mIsLive = isLive;
        mVideoView = videoView;

        mMediaController =  cmc;
    }

    public void show() {
        if( mMediaController != null ) {
            mMediaController.show();
        }
    }

    public void hide() {
        if( mMediaController != null ) {
            mMediaController.hide();
        }
    }

    public void enable() {
        if( mMediaController != null ) {
            mMediaController.enable();
        }
    }

    public void disable() {
        if( mMediaController != null ) {
            mMediaController.disable();
        }
    }

    /**
     * Serves as the MediaPlayerControl that the android MediaController polls and commands, and
     * also as the controller this class forwards to.
     */
    private class DefaultController implements MediaController.MediaPlayerControl, I2LMediaPlayerControl {
        private MediaController mMediaController;

        public DefaultController() {
            mMediaController = new MediaController(mContext);
            mMediaController.setMediaPlayer(this);
            mMediaController.setAnchorView(mVideoView.getRootView());
        }

        public void show() {
            mMediaController.show();
        }

        public void hide() {
            mMediaController.hide();
        }

        /**
         * Shows the bar for 5000 ms and makes taps on the video toggle it. The click listener
         * stays installed after disable, but its isEnabled check makes taps do nothing then.
         */
        public void enable() {
            mMediaController.setEnabled(true);
            mMediaController.show(5000);
            mVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( mMediaController.isEnabled() ) {
                        if(!mMediaController.isShowing()) {
                            mMediaController.show();
                        }
                        else {
                            mMediaController.hide();
                        }
                    }
                }
            });
        }

        /**
         * Hides first, then disables, so a later tap finds isEnabled false and does not reopen the
         * bar.
         */
        public void disable() {
            mMediaController.hide();
            mMediaController.setEnabled(false);
        }

        /**
         * Each playback call fetches the singleton again and acts only while it is loading,
         * started or paused. Any exception is printed and swallowed, so the MediaController never
         * sees it.
         */
        @Override
        public void start() {
            try {
                if( VideoPlayer.getInstance(mContext).isValidMediaPlayer() ) {
                    VideoPlayer.getInstance(mContext).playVideo();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @Override
        public void pause() {
            try {
                if( VideoPlayer.getInstance(mContext).isValidMediaPlayer() ) {
                    VideoPlayer.getInstance(mContext).pauseVideo();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        /**
         * Returns 0 when there is no valid player or the lookup throws.
         */
        @Override
        public int getDuration() {
            try {
                if( VideoPlayer.getInstance(mContext).isValidMediaPlayer() ) {
                    return VideoPlayer.getInstance(mContext).getMediaPlayer().getDuration();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public int getCurrentPosition() {
            try {
                if( VideoPlayer.getInstance(mContext).isValidMediaPlayer() ) {
                    return VideoPlayer.getInstance(mContext).getMediaPlayer().getCurrentPosition();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void seekTo(int pos) {
            try {
                if( VideoPlayer.getInstance(mContext).isValidMediaPlayer() ) {
                    VideoPlayer.getInstance(mContext).getMediaPlayer().seekTo(pos);
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean isPlaying() {
            try {
                if( VideoPlayer.getInstance(mContext).isValidMediaPlayer() ) {
                    return VideoPlayer.getInstance(mContext).getMediaPlayer().isPlaying();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * No buffering progress is tracked here, so the secondary progress always reads 0.
         */
        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        /**
         * For a live stream both seek directions report false, so the MediaController turns off
         * its rewind and fast-forward controls.
         */
        @Override
        public boolean canSeekBackward() {
            return !mIsLive;
        }

        @Override
        public boolean canSeekForward() {
            return !mIsLive;
        }

        /**
         * 0 means no audio session id is reported.
         */
        @Override
        public int getAudioSessionId() {
            return 0;
        }
    }
}
