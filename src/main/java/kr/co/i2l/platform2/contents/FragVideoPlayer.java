/*
 * Plays a single video whose URL, download URL, thumbnail and autoplay flag come from the
 * arguments, or from saved state later. The view shows the thumbnail until the media controller
 * reports that the player is prepared. A MediaControlStyle controller is handed a listener that
 * supplies the texture view and receives the playback callbacks. The prepared callback sizes the
 * view to the video and hides the thumbnail. On pause and on destroy, the shared VideoPlayer
 * instance is paused or stopped only while it holds this fragment's URL, so another fragment's
 * video is left running.
 */
package kr.co.i2l.platform2.contents;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import common.lib.media.VideoPlayer;
import common.lib.utility.Util;
import common.lib.widget.HttpImageView;
import common.lib.widget.ScalableTextureView;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.controller.MediaControlStyle;
import kr.co.i2l.platform2.listener.I2LMediaControl;

public class FragVideoPlayer extends Fragment {

    private ScalableTextureView videoView;
    private HttpImageView bgThumb;
    private I2LMediaControl mMediaController;

    /**
     * After a restore from saved state this reads false, because onSaveInstanceState writes no
     * AUTOPLAY entry; playback then waits for the user.
     */
    private boolean isAutoPlay;

    private String url;
    private String downloadUrl;
    private String thumb;


    public FragVideoPlayer() {
    }



    /**
     * Defaults autoplay to off.
     */
    public static FragVideoPlayer newInstance(String url, String downUrl, String thumb) {
        return newInstance(url, downUrl, thumb, false);
    }

    public static FragVideoPlayer newInstance(String url, String downUrl, String thumb, boolean isAutoPlay) {
        FragVideoPlayer fragment = new FragVideoPlayer();
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putString("DOWNLOAD_URL", downUrl);
        bundle.putString("THUMB", thumb);
        bundle.putBoolean("AUTOPLAY", isAutoPlay);
        fragment.setArguments(bundle);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys match those written by newInstance and onSaveInstanceState, and saved state
        // takes priority over the arguments.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("URL");
            downloadUrl = savedInstanceState.getString("DOWNLOAD_URL");
            thumb = savedInstanceState.getString("THUMB");
            isAutoPlay = savedInstanceState.getBoolean("AUTOPLAY");
        } else {
            url = getArguments().getString("URL");
            downloadUrl = getArguments().getString("DOWNLOAD_URL");
            thumb = getArguments().getString("THUMB");
            isAutoPlay = getArguments().getBoolean("AUTOPLAY");
        }
        Util.logTest("video url = " + url + ", downloadUrl= " + downloadUrl + ", isAutoPlay = " + isAutoPlay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.full_screen_video, container, false);
        videoView = (ScalableTextureView) view.findViewById(R.id.videoTextureView);
        bgThumb = (HttpImageView) view.findViewById(R.id.bgThumb);

        // The thumbnail is loaded only when the IsEmpty result is not the empty string; otherwise
        // it is hidden so the video area shows directly.
        if(!Util.IsEmpty(thumb).equals("")){
            bgThumb.load(thumb);
        }else{
            bgThumb.setVisibility(View.GONE);
        }

        // Any exception while creating or starting the controller is printed, and the view is
        // still returned without playback.
        try {
            // A view made again replaces the controller of the old one, which is let go first.
            if (mMediaController != null) {
                mMediaController.destroy();
            }
            // The listener hands over videoView, so the controller must be made after the views
            // are found above.
            mMediaController = new MediaControlStyle(getContext(), mediaControlListener);
            mMediaController.setControl(url, downloadUrl);
            if(isAutoPlay){
                mMediaController.playVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("URL", url);
        outState.putString("DOWNLOAD_URL", downloadUrl);
        outState.putString("THUMB", thumb);

    }

    /**
     * Callback set given to the controller; only prepared changes state, and the other callbacks
     * just log.
     */
    private MediaControlStyle.I2LMediaControlListener mediaControlListener = new MediaControlStyle.I2LMediaControlListener() {
        @Override
        public ScalableTextureView getMediaView() {
            return videoView;
        }

        @Override
        public void prepared(MediaPlayer mp) {
            Util.logTest("FragVideoPlayer prepared ");

            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();

            Util.logTest("videoSizeChangeListener1 = " + videoWidth + ", " + videoHeight);

            // When the size is known at prepare time, for example 1280 by 720, it is applied at
            // once. Otherwise the first positive size reported later is applied, and then the
            // listener removes itself so later changes are ignored.
            if(videoWidth > 0 && videoHeight > 0) {
                videoView.setContentSize(videoWidth, videoHeight);
                mp.setOnVideoSizeChangedListener(null);
            }else{
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        if(width>0 && height>0) {
                            Util.logTest("videoSizeChangeListener2 = " + width + ", " + height);
                            videoView.setContentSize(width, height);
                            mp.setOnVideoSizeChangedListener(null);
                        }
                    }
                });
            }

            // The thumbnail stays visible until the player is prepared, covering the empty
            // texture.
            if(bgThumb!=null){
                bgThumb.setVisibility(View.GONE);
            }
        }

        @Override
        public void stoped() {
            Util.logTest("stoped");
        }

        @Override
        public void start() {
            Util.logTest("start");
        }

        @Override
        public void pause() {
            Util.logTest("pause");
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Util.logTest("onConfigurationChanged = " + (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation ? "LANDSCAPE" : "PORTRAINT"));
        // Tells the texture view whether it is in landscape so it can lay itself out for the new
        // orientation.
        videoView.setLandscape(Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation);
    }

    @Override
    public  void onPause(){
        super.onPause();
        Util.logTest("onPause");

        // Pauses only when the shared player is valid and playing this fragment's URL; a pause
        // failure is printed and does not stop the lifecycle.
        if(VideoPlayer.getInstance(getContext()).isValidMediaPlayer()) {
            if(VideoPlayer.getInstance(getContext()).isMatching(url)){
                try {
                    VideoPlayer.getInstance(getContext()).pauseVideo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Util.logTest("onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(VideoPlayer.getInstance(getContext()).isValidMediaPlayer()) {
            // Stops the shared player only when its current URL equals this fragment's, so a video
            // started elsewhere keeps playing.
            if(VideoPlayer.getInstance(getContext()).getVideoUrl().equals(url)) {
                VideoPlayer.getInstance(getContext()).stopVideo();
            }
        }

        // The controller is released after the player has been stopped.
        if(mMediaController!=null){
            mMediaController.destroy();
        }
    }

}
