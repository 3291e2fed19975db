/*
 * Drives the app's media features under Robolectric: each test registers what the decoder reports
 * for a URL, starts an AppRun, reaches the feature through the page's JavaScript bridge, a service
 * start or an explicit intent, then checks player state, views, stream volume, notifications and
 * requested service starts. The static helpers read those results back out of Robolectric shadows.
 * The AppRun sits in a field so the @After hook can stop it even when an assertion fails midway.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


import common.lib.media.ActYoutubePlayer;
import common.lib.media.AudioPlayerService;
import common.lib.media.FragYoutube;
import common.lib.media.StatefulMediaPlayer;
import common.lib.media.VideoPlayer;
import common.lib.widget.TextureViewCustom;
import kr.co.i2l.platform2.activity.ActSlideViewer;
import kr.co.i2l.platform2.activity.ActVideoPlayerFullScreen;
import kr.co.i2l.platform2.contents.FragImageViewer;
import kr.co.i2l.platform2.contents.FragVideoPlayer;
import kr.co.i2l.platform2.controller.FileDownloader;

/**
 * J18 video player, J19 album viewer, J21 audio service and J22 YouTube player, from a page of
 * the app launched against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Base of every media URL here; each one a player opens must first go through media(), because
     * ShadowMediaPlayer looks up its info by data source.
     */
    private static final String FILES = "http://demo.appserver.example/media/";
    private static final String VIDEO = FILES + "clip.mp4";

    private AppRun run;

    @After
    public void stopServer() {
        // Null only when a test throws before its AppRun is built.
        if (run != null)
            run.stop();
    }

    /** Registers what the device's decoder would report for the url: its length in ms. */
    private static void media(String url, int duration) {
        // The second MediaInfo argument is the preparation delay in ms, so a prepare finishes 100
        // ms of scheduler time later; that is why tests advance 500 ms or more before expecting
        // playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 100));
    }

    /** The system makes the video view's surface once the view is on screen. */
    private static void surfaceReady(Activity screen) {
        TextureViewCustom view = screen.findViewById(R.id.videoTextureView);
        // Robolectric never creates the texture, so the listener the screen installed is invoked
        // by hand with a new SurfaceTexture and a 1080×1920 size; tests do this before any advance
        // that expects playback.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    private static int shownRes(ImageView view) {
        // Gives the drawable's source resource id, so icon checks compare directly with R.drawable
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The next start of that service the app asked for. */
    private static Intent started(Class<?> service) {
        Intent next;
        // getNextStartedService consumes the queue, so starts of other services are dropped on the
        // way; on an exhausted queue the null return makes the caller's getStringExtra throw.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (next.getComponent().getClassName().equals(service.getName()))
                return next;
        return null;
    }

    /** The fragment of that type the screen holds, e.g. a pager's page. */
    private static <T> T page(Activity screen, Class<T> type) {
        // Searches only the activity's top-level fragments, not child managers, and returns the
        // first match or null.
        for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        return null;
    }

    /** The views a notification shows. */
    private static View shown(Notification notification) {
        // Inflates the notification's RemoteViews into real views with no parent so findViewById
        // works; a notification without a contentView would throw here.
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void pageVideoPlaysFullScreenWithItsControls() throws Exception {
        // 60000 ms is what later shows as "01:00" in the total-duration text.
        media(VIDEO, 60000);
        run = new AppRun();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A known nonzero volume lets the unmute step prove it restores 5 rather than some
        // default.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Activity home = run.launch();
        // The second argument is the download URL (btnDownload starts it below, and an empty one
        // hides the button in the last test); the third is the thumbnail.
        run.js(LaunchTest.mainWebView(home), "NativeVideoPlay", VIDEO, VIDEO, FILES + "photo.png");
        Activity screen = run.follow();
        assertTrue(screen instanceof ActVideoPlayerFullScreen);
        surfaceReady(screen);
        // 1000 ms covers the 100 ms preparation delay, so the video is playing and the thumbnail
        // hidden.
        run.advance(1000);

        VideoPlayer player = VideoPlayer.getInstance(screen);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.bgThumb).getVisibility());
        assertEquals("01:00", ((TextView) screen.findViewById(R.id.txtTotalDuration)).getText().toString());

        // The same icon pauses and resumes; two clicks must end back in playback.
        screen.findViewById(R.id.iconPlay).performClick();
        assertEquals(StatefulMediaPlayer.MPStates.PAUSED, player.getMediaState());
        screen.findViewById(R.id.iconPlay).performClick();
        assertTrue(player.isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Replays a user drag in touch order: start, a fromUser progress change, stop; the check
        // expects progress in ms, so 30000 is halfway into the 60000 ms clip.
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 30000, true);
        drag.onStopTrackingTouch(seekBar);
        run.advance(1000);
        assertTrue(player.getMediaPlayer().getCurrentPosition() >= 30000);

        ImageView mute = screen.findViewById(R.id.iconMute);
        mute.performClick();
        // First click mutes to 0 and swaps the icon; the second restores the earlier 5; the third
        // mutes again before the key press.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.player_s1_btn_mute, shownRes(mute));
        mute.performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        mute.performClick();
        // the key is the system's too: it raises the volume once the screen has told its controls
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Robolectric does not route the key to AudioManager, so the raise is applied by hand;
        // from 0 one raise gives 1.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        run.settle();
        assertEquals(R.drawable.player_s1_btn_volume, shownRes(mute));
        mute.performClick();
        // Muting to 0 here, instead of restoring, shows the screen counted the key raise as
        // unmuting.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        screen.findViewById(R.id.btnDownload).performClick();
        assertEquals(VIDEO, started(FileDownloader.class).getStringExtra("URL"));
    }

    @Test
    public void videoPlayerReleasesThePlayerItReplaces() throws Exception {
        media(VIDEO, 60000);
        run = new AppRun();
        VideoPlayer player = VideoPlayer.getInstance(RuntimeEnvironment.getApplication());
        Surface surface = new Surface(new SurfaceTexture(0));
        // Both starts use the same URL and surface, so only the replacement itself differs.
        player.start(VIDEO, surface);
        StatefulMediaPlayer first = player.getMediaPlayer();

        player.start(VIDEO, surface);
        // END is the shadow state after release(), so the first player was released when the
        // second took over.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Stops the second player so it does not keep running after the test.
        player.stopVideo();
    }

    @Test
    public void albumOpensAtItsIndexWithImageAndVideoPages() throws Exception {
        media(VIDEO, 60000);
        run = new AppRun();
        Activity home = run.launch();
        String photo = FILES + "photo.png";
        // Two entries, an image and a video with its thumb; the index "1" is passed as a string
        // and should open on the video.
        String album = "[{\"url\":\"" + photo + "\",\"download\":\"" + photo + "\",\"type\":\"image\"},"
                + "{\"url\":\"" + VIDEO + "\",\"download\":\"" + VIDEO + "\",\"type\":\"video\",\"thumb\":\"" + photo + "\"}]";
        run.js(LaunchTest.mainWebView(home), "NativeAlbumView", album, "1");
        Activity screen = run.follow();
        assertTrue(screen instanceof ActSlideViewer);
        // The pager is the first child of the content view; it is not looked up by id.
        ViewPager pager = (ViewPager) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());

        View video = page(screen, FragVideoPlayer.class).getView();
        VideoPlayer player = VideoPlayer.getInstance(screen);
        // Opening the video page alone does not load the clip; it matches only after play is
        // clicked with a surface ready.
        assertFalse(player.isMatching(VIDEO));
        surfaceReady(screen);
        video.findViewById(R.id.iconPlay).performClick();
        run.advance(1000);
        assertTrue(player.isPlaying());

        // Paging away to the image pauses the video rather than stopping it.
        pager.setCurrentItem(0);
        run.settle();
        assertEquals(StatefulMediaPlayer.MPStates.PAUSED, player.getMediaState());
        View image = page(screen, FragImageViewer.class).getView();
        // The placeholder is hidden and the zoom view holds a drawable with the served photo's
        // width, so the photo itself loaded.
        assertEquals(View.GONE, image.findViewById(R.id.imgDefault).getVisibility());
        assertEquals(64, ((ImageView) image.findViewById(R.id.zoomImageView)).getDrawable().getIntrinsicWidth());
        image.findViewById(R.id.btnDownload).performClick();
        // Each page downloads its own entry's download URL, here the photo's.
        assertEquals(photo, started(FileDownloader.class).getStringExtra("URL"));
    }

    @Test
    public void audioServicePlaysPausesSeeksAndStopsWithItsNotification() throws Exception {
        String sound = FILES + "sound.wav";
        // 120000 ms makes the 60000 ms seek below land halfway.
        media(sound, 120000);
        run = new AppRun();
        Context app = RuntimeEnvironment.getApplication();
        AudioPlayerService.playAudio(app, sound, "Morning", "Radio", 7);
        // Runs the queued start and returns the service instance, whose fields the later calls
        // observe.
        AudioPlayerService service = (AudioPlayerService) run.runServices();
        run.advance(1000);
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later require the foreground notification's channel to exist, so it is
        // checked as registered.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        View shown = shown(notification);
        assertEquals("Morning", ((TextView) shown.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Radio", ((TextView) shown.findViewById(R.id.txtSubTitle)).getText().toString());
        // While playing, the notification button offers pause.
        assertEquals(R.drawable.btn_status_pause_selector, shownRes(shown.findViewById(R.id.btnPlay)));

        // Each static call only queues a start; runServices delivers it before the state is read.
        AudioPlayerService.seekAudio(app, 60000);
        run.runServices();
        assertTrue(service.getCurrentPosition() >= 60000);
        AudioPlayerService.pauseAudio(app);
        run.runServices();
        assertEquals(StatefulMediaPlayer.MPStates.PAUSED, service.getMediaPlayerState());
        // Re-read from NotificationManager because pausing reposts the notification; the earlier
        // foreground one still shows the old button.
        assertEquals(R.drawable.btn_status_play_selector,
                shownRes(shown(shadowOf(notifications).getNotification(1)).findViewById(R.id.btnPlay)));
        AudioPlayerService.stopAudio(app);
        run.runServices();
        assertFalse(service.isPlaying());
        assertEquals(StatefulMediaPlayer.MPStates.EMPTY, service.getMediaPlayerState());
        // Stopping both empties the player and takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void youtubePlayerLoadsItsVideo() {
        run = new AppRun();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActYoutubePlayer.class)
                .putExtra("YOUTUBE_ID", "M7lc1UVf-VE").putExtra("DEVELOPER_KEY", "key");
        Activity screen = run.start(intent);
        FragYoutube player = (FragYoutube) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag(FragYoutube.class.getName());
        // The fragment's view is read as a TextView that must show the requested id, and no toast
        // may have appeared.
        assertEquals("M7lc1UVf-VE", ((TextView) player.getView()).getText().toString());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void playersStartOverAfterTheirMediaEndsOrGivesWay() throws Exception {
        String sound = FILES + "sound.wav";
        // Both clips last 2000 ms so short advances can run them to their end.
        media(VIDEO, 2000);
        media(sound, 2000);
        run = new AppRun();
        Activity home = run.launch();
        // Empty download and thumbnail arguments; the download button is then hidden.
        run.js(LaunchTest.mainWebView(home), "NativeVideoPlay", VIDEO, "", "");
        Activity screen = run.follow();
        assertEquals(View.GONE, screen.findViewById(R.id.btnDownload).getVisibility());
        surfaceReady(screen);
        // 3000 ms passes the 100 ms preparation plus the 2000 ms clip, so playback completes.
        run.advance(3000);
        VideoPlayer player = VideoPlayer.getInstance(screen);
        // After completion the player is no longer valid, and the controls show the play icon
        // ready to restart.
        assertFalse(player.isValidMediaPlayer());
        ImageView play = screen.findViewById(R.id.iconPlay);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutControl).getVisibility());
        assertEquals(R.drawable.player_s1_btn_play, shownRes(play));
        play.performClick();
        // Clicking play must build a new player; 500 ms covers its preparation.
        run.advance(500);
        assertTrue(player.isPlaying());

        Context app = RuntimeEnvironment.getApplication();
        AudioPlayerService.playAudio(app, sound, "Morning", "", 1);
        AudioPlayerService service = (AudioPlayerService) run.runServices();
        run.advance(500);
        // Starting audio makes the video player give way, leaving it invalid.
        assertFalse(player.isValidMediaPlayer());
        assertTrue(service.isPlaying());
        // 2500 ms more passes the audio's 2000 ms end, after which the service's player is EMPTY.
        run.advance(2500);
        assertEquals(StatefulMediaPlayer.MPStates.EMPTY, service.getMediaPlayerState());
        // These are queued without running services, so pause, seek and stop reach the empty
        // player in order before the new play; playback must still start afterward.
        AudioPlayerService.pauseAudio(app);
        AudioPlayerService.seekAudio(app, 1000);
        AudioPlayerService.stopAudio(app);
        AudioPlayerService.playAudio(app, sound, "Morning", "", 1);
        run.runServices();
        run.advance(500);
        assertTrue(service.isPlaying());
    }
}
