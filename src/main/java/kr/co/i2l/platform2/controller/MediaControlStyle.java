/*
 * Runs a playback control overlay over a host's video texture view and drives a shared VideoPlayer
 * instance through it. The constructor registers videoCallback with the player, sets up volume
 * tracking and inflates the overlay, hidden, into the texture view's parent. setControl must then
 * supply the video URL. Every player callback calls syncUI, which reads the player's state and
 * sets overlay visibility, the play icon and the bottom seek bar. A Handler loop refreshes
 * progress every 900 ms while playing, a Timer hides the overlay after 5 seconds, and destroy
 * undoes the registrations.
 */
package kr.co.i2l.platform2.controller;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import common.lib.listener.CommonCallBackListener;
import common.lib.media.VideoPlayer;
import common.lib.media.VideoPlayerInterface;
import common.lib.receiver.VolumeChangeReceiver;
import common.lib.utility.CalendarUtil;
import common.lib.utility.Util;
import common.lib.widget.ScalableTextureView;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.listener.I2LMediaControl;

/**
 * The VideoPlayer instance is shared, so every state check below pairs isValidMediaPlayer or
 * isPlaying with isMatching(videoUrl). A player that is busy with another URL is then treated as
 * idle for this control.
 */
public class MediaControlStyle implements I2LMediaControl {

    /*
    파일 다운로드 클릭 시 CallBack
     */
    private View.OnClickListener mDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starts FileDownloader with the stored downloadUrl and the VIDEO file type. From
            // Android O on, the service is started as a foreground service, because background
            // service starts are restricted there.
            Toast.makeText(context, R.string.start_download, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, FileDownloader.class);
            intent.putExtra("URL", downloadUrl);
            intent.putExtra("ACTION_TYPE", FileDownloader.FILE_TYPE.VIDEO.value());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    };

    private Context context;

    /**
     * Handler() binds to the looper of the thread that runs the constructor, and the progress loop
     * posts to it.
     */
    private Handler handler;

    /**
     * Root of the inflated overlay. Only while the player is STARTED does syncUI give it a click
     * listener that toggles the controls.
     */
    private RelativeLayout layoutControlMain;

    /*
    Continue 재생 버튼 클릭 시 CallBack
     */
    private View.OnClickListener mPlayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Resumes playback and hides the overlay at once. The icon change arrives later,
                // through onPlayerStart and then syncUI.
                VideoPlayer.getInstance(context).playVideo();
                hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /*
    재생 시 일시정지 버튼 클릭 시 CallBack
     */
    private View.OnClickListener mStopButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only pauses. The overlay reappears because onPlayerPause calls syncUI, whose PAUSED
            // branch calls show(false).
            VideoPlayer.getInstance(context).pauseVideo();
        }
    };

    /*
    소리 버튼 클릭 시 CallBack
     */
    private View.OnClickListener mVolumeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Restarts the 5-second hide window so the overlay stays up while the user toggles
            // sound. This listener and mVolumeOffClickListener install each other on iconMute, so
            // the icon alternates on each tap.
            startLayoutShowTimer();
            if (volumeChangeReceiver != null) {
                volumeChangeReceiver.setVolume(true);
            }
            iconMute.setImageResource(R.drawable.player_s1_btn_mute);
            iconMute.setOnClickListener(mVolumeOffClickListener);
        }
    };

    /*
    mute 버튼 클릭 시 ClickCallBack
     */
    private View.OnClickListener mVolumeOffClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startLayoutShowTimer();
            if (volumeChangeReceiver != null) {
                volumeChangeReceiver.setVolume(false);
            }
            iconMute.setImageResource(R.drawable.player_s1_btn_volume);
            iconMute.setOnClickListener(mVolumeOnClickListener);
        }
    };

    /*
    현재 재생 위치
     */
    private TextView txtCurrentDuration;

    /*
    전체 재생 길이
     */
    private TextView txtTotalDuration;

    /*
    재생 bar
     */
    private SeekBar seekBar;

    /*
    재생 progress를 주기적으로 갱신하는 Runnable
     */
    private Runnable mProgressUpdateRunnalbe = new Runnable() {
        @Override
        public void run() {
            // Calls startPlayProgressUpdate, which posts this runnable again. The loop stops by
            // itself once the player stops playing or no longer matches videoUrl.
            startPlayProgressUpdate();
        }
    };

    /*
    다운로드 버튼 ImageView
     */
    private ImageView btnDownload;

    /*
    media의 volume 제어를 하는 Broadcast Receive를 Controll하는 객체
     */
    private VolumeChangeReceiver volumeChangeReceiver;

    /*
    I2LMediaControl 인터페이스로 받은 객체를
    컨트롤하기 위한 리스너
     */
    private I2LMediaControlListener listener;

    /**
     * The host supplies the texture view whose parent receives the overlay. It also receives the
     * prepared, start, pause and stop events forwarded from videoCallback.
     */
    public interface I2LMediaControlListener {
        ScalableTextureView getMediaView();
        void prepared(MediaPlayer player);
        void start();
        void pause();
        void stoped();
    }

    /*
    Control 영역을 자동으로 숨기기 위한 Timer
     */
    private Timer showTimer;

    /*
    control layout과 하부 제어 layout이 있는 Loayout 객체
     */
    private RelativeLayout layoutControl;

    /*
    start, stop button layout
     */
    private ImageView iconPlay;

    /*
    하부에 나오는 media 제어 layout
     */
    private ViewGroup layoutBottomControl;

    private ViewGroup layoutDuration;

    /*
    음소거 버튼
     */
    private ImageView iconMute;

    /*
    Video 로딩 시 progressBar
     */
    private ProgressBar progressLoading;

    /*
    Media View에 현재 상태가 Visible이면 true.
    setVisibility와는 별도.
     */
    private boolean isShowing;

    /**
     * Set by setControl and used as the key for isMatching. playVideo also passes it to
     * VideoPlayer.start.
     */
    private String videoUrl;
    private String downloadUrl;

    /*
    5초 후 MediaController Layout을 숨깁니다.
     */
    private void startLayoutShowTimer() {
        // Cancels any pending hide first, so only one timer exists and each call restarts the full
        // 5000 ms window.
        stopLayoutShowTimer();

        showTimer = new Timer();
        showTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the hide is posted to layoutControl
                // to change views on the UI thread.
                showTimer = null;

                layoutControl.post(new TimerTask() {
                    @Override
                    public void run() {
                        hide();
                    }
                });
            }
        }, 5000);
    }

    /*
    MediaController Layout 자동 숨김 Timer를 취소합니다.
     */
    private void stopLayoutShowTimer() {
        // Does nothing when no hide is pending, so it is safe to call from show, hide and destroy
        // at any time.
        if (showTimer != null) {
            showTimer.cancel();
            showTimer = null;
        }
    }

    /*
    MediaPlayer를 처리하는 Callback 함수입니다.
     */
    private VideoPlayerInterface videoCallback = new VideoPlayerInterface() {
        @Override
        public void onPlayerStarted(MediaPlayer mp) {
            Util.logTest("MediaControlStyle1 onPlayerStarted");
            syncUI();
            // Runs after syncUI so the host receives the prepared MediaPlayer once the overlay
            // already reflects the new state.
            listener.prepared(mp);
        }

        @Override
        public void onPlayerSeekComplete(MediaPlayer mp) {

        }

        @Override
        public void onPlayerError(MediaPlayer mp, int what, int extra) {
            // Errors and completion only refresh the UI; the host listener is not told about them.
            syncUI();
        }

        @Override
        public void onPlayerCompletion(MediaPlayer mp) {
            syncUI();
        }

        @Override
        public void onPlayerStop() {
            Util.logTest("MediaControlStyle1 onPlayerStop");
            syncUI();
            listener.stoped();
        }

        @Override
        public void onPlayerPause() {
            Util.logTest("MediaControlStyle1 onPlayerPause");
            syncUI();
            listener.pause();
        }

        @Override
        public void onPlayerStart() {
            Util.logTest("MediaControlStyle1 onPlayerStart");
            syncUI();
            listener.start();
        }

        @Override
        public String getVideoUrl() {
            // Lets the player ask which URL this control wants.
            return videoUrl;
        }

        @Override
        public void onPlayerBuffering(MediaPlayer mp, int percent) {

        }
    };

    /*
        MediaStyle Class 생성자
        first param : Context
        second param : MediaView와 재생 상태 Callback을 제공하는 리스너
     */
    public MediaControlStyle(Context context, I2LMediaControlListener listener) throws Exception{

        // The media view's parent must be a ViewGroup because the overlay is inflated into it
        // below. A null listener short-circuits the check before getMediaView is called.
        if(context == null) throw new Exception("context is null");
        if(listener == null
                || !(listener.getMediaView().getParent() instanceof ViewGroup)) throw new Exception("listener is null or mediaView's parentView is not ViewGroup");

        this.context = context;

        this.listener = listener;

        // Pairs with removeListener in destroy; until then this control reacts to every event of
        // the shared player.
        VideoPlayer.getInstance(context).addListener(videoCallback);

        handler = new Handler();

        // If the receiver cannot be created, the field stays null. Every later use checks for
        // null, so the control works without volume syncing.
        try {
            volumeChangeReceiver = new VolumeChangeReceiver(context, new VolumeChangeReceiver.VolumnChanged() {
                @Override
                public void changed(int cur) {
                    setVolumeControl(cur);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        // With attachToRoot true, inflate returns the parent itself, so the findViewById calls
        // below search the whole parent.
        View mView = LayoutInflater.from(this.context).inflate(R.layout.media_control_style, (ViewGroup) listener.getMediaView().getParent(), true);

        layoutControlMain = (RelativeLayout) mView.findViewById(R.id.layoutControlMain);
        // 음소거, 컨트롤 레이어 및 listenr 연동 컨트롤 처리 영역
        layoutControl = (RelativeLayout) mView.findViewById(R.id.layoutControl);
        iconPlay = (ImageView) mView.findViewById(R.id.iconPlay);
        layoutBottomControl = (ViewGroup) mView.findViewById(R.id.layoutBottomControl);
        layoutDuration = mView.findViewById(R.id.layoutDuration);
        seekBar = (SeekBar) mView.findViewById(R.id.seekBar);
        txtCurrentDuration = (TextView) mView.findViewById(R.id.txtCurrentDuration);
        txtTotalDuration = (TextView) mView.findViewById(R.id.txtTotalDuration);
        iconMute = (ImageView) mView.findViewById(R.id.iconMute);
        progressLoading = mView.findViewById(R.id.progressLoading);
        btnDownload = (ImageView) mView.findViewById(R.id.btnDownload);

        // Starts hidden. The first setControl call runs syncUI, which decides whether to show the
        // overlay.
        layoutControl.setVisibility(View.GONE);
    }

    @Override
    public void destroy() {
        // Cancelling the timer here stops a queued hide from touching the views after teardown.
        listener.getMediaView().setOnClickListener(null);
        VideoPlayer.getInstance(context).removeListener(videoCallback);
        stopLayoutShowTimer();
        if (volumeChangeReceiver != null) volumeChangeReceiver.disable();
    }

    /*
    화면에 control Layout을 보입니다.
    @param autoLayoutHide : Layout을 발동한 후 자동 hide 여부
     */
    @Override
    public void show() {
        // The no-argument form always auto-hides after 5 seconds.
        show(true);
    }
    public void show(boolean autoLayoutHide) {
        layoutControl.setVisibility(View.VISIBLE);
        stopLayoutShowTimer();
        // Any old timer is cancelled either way, so show(false) keeps the overlay up until hide or
        // another show.
        if (autoLayoutHide) startLayoutShowTimer();
        isShowing = true;
    }

    @Override
    public void hide() {
        layoutControl.setVisibility(View.GONE);
        stopLayoutShowTimer();
        isShowing = false;
    }

    @Override
    public void playVideo() {
        // A TextureView has no Surface until its SurfaceTexture becomes available. In that case
        // the start is deferred to that callback. Failures are only printed.
        if (listener.getMediaView().getSurface() == null) {
            listener.getMediaView().setSurfaceTextureAvailableListener(new CommonCallBackListener() {
                @Override
                public void onActionCallBack() {
                    try {
                        VideoPlayer.getInstance(context).start(videoUrl, listener.getMediaView().getSurface());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                VideoPlayer.getInstance(context).start(videoUrl, listener.getMediaView().getSurface());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    컨트롤에 현재 영상의 Url주소 및 다운로드 주소를 등록합니다.
    @param videoUrl : 플레이할 영상 주소
    @param downloadUrl : 다운로드할 영상 주소 (비어 있으면 다운로드 버튼 숨김)
     */
    @Override
    public void setControl(String videoUrl) { this.setControl(videoUrl, null); }

    @Override
    public void setControl(String videoUrl, String downloadUrl) {
        String vUrl = Util.IsEmpty(videoUrl);
        if (vUrl.equals("")) new Exception("videoUrl is empty");

        this.videoUrl = videoUrl;
        this.downloadUrl = downloadUrl;

        // Brings the mute icon in line with the current system volume before the first sync.
        if (volumeChangeReceiver != null)
            setVolumeControl(volumeChangeReceiver.getCurrentVolume());

        String dUrl = Util.IsEmpty(downloadUrl);
        // The download button appears only when Util.IsEmpty reports a non-empty downloadUrl. The
        // click listener is attached only in that branch.
        if (dUrl.equals("")) {
            btnDownload.setVisibility(View.GONE);
        } else {
            btnDownload.setVisibility(View.VISIBLE);
            btnDownload.setOnClickListener(mDownloadClickListener);
        }

        syncUI();
    }

    /*
    컨트롤 layout을 셋팅
     */
    private void setLayoutBottomControl() {

        // 재생 길이 셋팅
        if (VideoPlayer.getInstance(context).isValidMediaPlayer() && VideoPlayer.getInstance(context).isMatching(videoUrl)) {
            // Only STARTED and PAUSED change the bar; in other states it keeps its previous
            // visibility.
            switch (VideoPlayer.getInstance(context).getMediaState()) {
                case STARTED:
                    MediaPlayer mp = null;
                    int totalDuration = 0;
                    try {
                        mp = VideoPlayer.getInstance(context).getMediaPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // If the player or its duration cannot be read, totalDuration stays 0 and
                        // the bar gets max 0. With a 125000 ms video, max is 125000, so bar units
                        // are milliseconds.
                        totalDuration = mp.getDuration();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    seekBar.setMax(totalDuration);
                    // A new listener is set on each sync, which also resets its tracking state.
                    seekBar.setOnSeekBarChangeListener(new customSeekBarChageListener());

                    txtTotalDuration.setText(CalendarUtil.getTimeFromMillisecond(totalDuration));
                    startPlayProgressUpdate();
                    layoutBottomControl.setVisibility(View.VISIBLE);
                    break;
                case PAUSED:
                    // INVISIBLE keeps the bar's space in the layout while paused, unlike GONE
                    // below.
                    layoutBottomControl.setVisibility(View.INVISIBLE);
                    break;
                default:break;
            }
        } else {
            layoutBottomControl.setVisibility(View.GONE);
        }

    }

    /*
    video의 재생 Controller Image를 셋팅함
     */
    private void setPlayControl() {

        // 재생 버튼 셋팅
        if (VideoPlayer.getInstance(context).isValidMediaPlayer() && VideoPlayer.getInstance(context).isMatching(videoUrl)) {

            // STARTED shows the stop image wired to pause; PAUSED shows the play image wired to
            // resume. Other states leave the icon unchanged.
            switch (VideoPlayer.getInstance(context).getMediaState()) {
                case STARTED:
                    iconPlay.setImageResource(R.drawable.player_s1_btn_stop);
                    iconPlay.setOnClickListener(mStopButtonClickListener);
                    break;
                case PAUSED:
                    iconPlay.setImageResource(R.drawable.player_s1_btn_play);
                    iconPlay.setOnClickListener(mPlayButtonClickListener);
                    break;
                default:
                    break;
            }

        } else {
            // Without a matching player, the button starts this control's own URL through
            // playVideo, including the deferred-surface path.
            iconPlay.setImageResource(R.drawable.player_s1_btn_play);
            iconPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVideo();
                }
            });
        }
    }

    /*
    현재 ui 상태를 mediaplayer와 동기화
     */
    private void syncUI() {

        if (VideoPlayer.getInstance(context).isValidMediaPlayer() && VideoPlayer.getInstance(context).isMatching(videoUrl)) {

            switch (VideoPlayer.getInstance(context).getMediaState()) {
                // While playing, tapping the overlay area toggles the controls. The controls are
                // hidden right away; show(true) later auto-hides them after 5 seconds.
                case STARTED:
                    layoutControlMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isShowing) show(true);
                            else hide();
                        }
                    });
                    hide();
                    break;
                case LOADING:
                    hide();
                    progressLoading.setVisibility(View.VISIBLE);
                    // Returns early, so the spinner stays visible and the play icon and bottom bar
                    // are not updated until a later state change.
                    return;
                // Every other state, and any non-matching player, shows the controls without
                // auto-hide and disables the tap toggle.
                default:
                    layoutControlMain.setOnClickListener(null);
                    show(false);
                    break;
            }

        } else {
            layoutControlMain.setOnClickListener(null);
            show(false);
        }

        // Reached in every branch except LOADING, so the spinner is cleared on the next
        // non-loading sync.
        progressLoading.setVisibility(View.GONE);
        setPlayControl();
        setLayoutBottomControl();

    }

    /*
    MediaPlayer의 volume 조절을 화면에 동기화한다.
     */
    public void setVolumeControl(int cur) {

        // A volume of 0 or below counts as muted and selects the mute image.
        if(cur <= 0) {
            iconMute.setImageResource(R.drawable.player_s1_btn_mute);
            iconMute.setOnClickListener(mVolumeOffClickListener);
        } else {
            iconMute.setImageResource(R.drawable.player_s1_btn_volume);
            iconMute.setOnClickListener(mVolumeOnClickListener);
        }

    }

    private void startPlayProgressUpdate() {

        // Updates only while this control's URL is the one playing. Otherwise nothing is reposted,
        // which ends the loop.
        if (VideoPlayer.getInstance(context).isMatching(videoUrl)) {
            if (VideoPlayer.getInstance(context).isPlaying()) {

                MediaPlayer mp = null;
                int currentPosition = 0;

                try {
                    mp = VideoPlayer.getInstance(context).getMediaPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // If getMediaPlayer failed, mp is null and the exception is caught here. The
                    // loop still reposts while isPlaying is true.
                    currentPosition =  mp.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    txtCurrentDuration.setText(CalendarUtil.getTimeFromMillisecond(currentPosition));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Example: at position 30000 ms, the bar is set to 30000 and the text shows
                // CalendarUtil's format of that value; the next read follows about 900 ms later.
                handler.postDelayed(mProgressUpdateRunnalbe, 900);
            }

        }
    }

    /**
     * Holds the dragged position between touch start and release, so the player seeks only once
     * per drag.
     */
    private class customSeekBarChageListener implements SeekBar.OnSeekBarChangeListener {

        /*
        Listener 사용 중 contol 사용시 일시적으로 progress change를 catch해야 하는데,
        그때 그 사이인지 여부를 판단하고 현재 progress값을 저정;

         */
        boolean isTracking = false;
        int progress = 0;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Tracking starts only while this URL is playing. Removing the runnable stops the
            // progress loop from moving the thumb under the finger, and stopping the timer keeps
            // the overlay up during the drag.
            if (VideoPlayer.getInstance(context).isMatching(videoUrl)) {
                if (VideoPlayer.getInstance(context).isPlaying()) {
                    isTracking = true;
                    handler.removeCallbacks(mProgressUpdateRunnalbe);
                    stopLayoutShowTimer();
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // setProgress calls from the progress loop arrive with fromUser false, so only the
            // user's drag is stored and shown.
            if (fromUser) {
                this.progress = progress;
                if (txtCurrentDuration != null) {
                    txtCurrentDuration.setText(CalendarUtil.getTimeFromMillisecond(progress));
                }
            }

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Seeks only when tracking began while playing and this URL is still playing at
            // release. Example: releasing at 45000 seeks to 45 seconds, then the loop resumes
            // after 900 ms and the 5-second hide restarts.
            if (isTracking) {
                if (VideoPlayer.getInstance(context).isMatching(videoUrl)) {
                    if (VideoPlayer.getInstance(context).isPlaying()) {
                        VideoPlayer.getInstance(context).seekTo(progress);
                        handler.postDelayed(mProgressUpdateRunnalbe, 900);

                        startLayoutShowTimer();
                    }

                }
            }

            // Reset on every release, so a later drag started while paused does not seek.
            isTracking = false;

        }

    }
}
