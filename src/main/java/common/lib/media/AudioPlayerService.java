/*
 * Plays one audio URL at a time in a service that is both started and bound. The static helpers
 * and the notification buttons send intents whose "SERVICE_AUDIO_CONTROL" code onStartCommand
 * dispatches to the single StatefulMediaPlayer field, and initializePlayer replaces that player
 * for each new URL. MediaPlayer callbacks come back to this service, which passes each event on to
 * every registered AudioPlayerServiceInterface client. Bound clients reach the instance through
 * AudioPlayerBinder and register with setClient. updateNotification does nothing until
 * getAudioNotification has created the builder and manager during the first foreground start.
 */
package common.lib.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.common.lib.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.CommonConstant;
import common.lib.db.LocalSharedPreferences;
import common.lib.db.UrlDBManager;
import common.lib.utility.BitmapOptionManager;
import common.lib.utility.CopyInputStream;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnSeekCompleteListener {
	/**
	 * Rewind step in milliseconds: 15 * 1000 = 15000.
	 */
	private final int AUDIO_REWIN_SECOUND = 15 * 1000;
	/**
	 * Fast-forward step in milliseconds: 30 * 1000 = 30000.
	 */
	private final int AUDIO_FAST_FORWARD_SECOUND = 30 * 1000;

	/**
	 * This field is never assigned null. A released player stays here until initializePlayer swaps
	 * in a new one.
	 */
	private StatefulMediaPlayer mMediaPlayer = new StatefulMediaPlayer();

	/**
	 * Only a started player is stopped, and only then are clients told of the stop. The player is
	 * released in any state, then its callbacks are detached and the foreground notification is
	 * removed.
	 */
	private void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isStarted()) {
				mMediaPlayer.stop();

				for (AudioPlayerServiceInterface apsi : mClients) {
					apsi.onPlayerPlayStop();
				}
			}

			mMediaPlayer.release();
		}

		setMediaPlayerCallback(null);
		stopForeground(true);
	}

	public StatefulMediaPlayer.MPStates getMediaPlayerState() {
		return mMediaPlayer.getState();
	}

	public boolean isPlaying() {
		return mMediaPlayer.isStarted();
	}

	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	public void setLooping(boolean looping) {
		mMediaPlayer.setLooping(looping);
	}

	//========================================================
	// Audio stop
	//========================================================
	public static void stopAudio(Context context) {
		// startService creates the service if it is not running, and onStartCommand then handles
		// the STOP code.
		Intent i = new Intent(context, AudioPlayerService.class);
		i.putExtra("SERVICE_AUDIO_CONTROL", CommonConstant.AUDIO_CONTROL.STOP.value());
		context.startService(i);

		// The shared play info is cleared right away, without waiting for the service to act on
		// the intent.
		AudioPlayInfo.getInstance(context).reset();
	}

	//========================================================
	// Audio play pause
	//========================================================
	public static void pauseAudio(Context context) {
		Intent i = new Intent(context, AudioPlayerService.class);
		i.putExtra("SERVICE_AUDIO_CONTROL", CommonConstant.AUDIO_CONTROL.PAUSE.value());
		context.startService(i);
	}

	//========================================================
	// Audio play
	//========================================================
	public static void playAudio(Context context, String url, String title, String subTitle
			, long playHistoryId) throws Exception {
		if (context == null) {
			Util.showStackTrace("context is null", true);
			throw new Exception("context is null");
		}
		if (Util.IsEmpty(url).equals("")) {
			Util.showStackTrace("url is null", true);
			throw new Exception("url is null");
		}

		// The play info is reset and refilled before the service starts, with playHistoryId stored
		// as a string.
		AudioPlayInfo audioPlayInfo = AudioPlayInfo.getInstance(context);
		audioPlayInfo.reset();
		audioPlayInfo.setAudioInfo(Long.toString(playHistoryId), url, title, subTitle);

		Intent i = new Intent(context, AudioPlayerService.class);
		// The URL extra is what makes the PLAY branch load new media. A PLAY intent without it
		// only resumes a paused player.
		i.putExtra("AUDIO_URL", url);
		i.putExtra("SERVICE_AUDIO_CONTROL", CommonConstant.AUDIO_CONTROL.PLAY.value());
		context.startService(i);
	}

	//========================================================
	// Audio seeking
	//========================================================
	public static void seekAudio(Context context, int position) {
		// The position is in milliseconds and goes straight to seekTo. It is ignored unless the
		// player is started.
		Intent i = new Intent(context, AudioPlayerService.class);
		i.putExtra("SERVICE_AUDIO_CONTROL", CommonConstant.AUDIO_CONTROL.SEEKING.value());
		i.putExtra("SEEKING_POSITION", position);
		context.startService(i);
	}

	/**
	 * Clients are not deduplicated, so adding one twice gives two callbacks per event. remove
	 * drops only the first match.
	 */
	private ArrayList<AudioPlayerServiceInterface> mClients = new ArrayList<>();

	// Binder given to clients
	private final AudioPlayerBinder mBinder = new AudioPlayerBinder();

	/**
	 * getService hands back the outer service instance itself, so it only works for callers in the
	 * same process.
	 */
	public class AudioPlayerBinder extends Binder {
		public AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Util.log("AudioPlayerService onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Util.log("AudioPlayerService onUnbind");
		return super.onUnbind(intent);
	}

	public void setClient(AudioPlayerServiceInterface apsi) {
		mClients.add(apsi);
	}

	public void removeClient(AudioPlayerServiceInterface apsi) {
		mClients.remove(apsi);
	}

	/**
	 * Handles the local "EXIST_APP" broadcast. The player is stopped only when it is not playing,
	 * so audio that is playing keeps going.
	 */
	private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Exist Application
			if (Util.IsEmpty(intent.getAction()).equals("EXIST_APP")) {
				if (!mMediaPlayer.isStarted()) {
					stopMediaPlayer();
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction("EXIST_APP");

		// The receiver is registered here and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mNotificationReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.hasExtra("SERVICE_AUDIO_CONTROL")) {

			// get Play status
			CommonConstant.AUDIO_CONTROL audioType
					= CommonConstant.AUDIO_CONTROL.fromInteger(
					intent.getIntExtra("SERVICE_AUDIO_CONTROL", -1));

			switch (audioType) {
				case PLAY: {
					// Play url
					if (!Util.IsEmpty(intent.getStringExtra("AUDIO_URL")).equals("")) {
						// A non-empty URL always loads a fresh player, even if another track is
						// playing or paused.
						initializePlayer(intent.getStringExtra("AUDIO_URL"));

						// The notification id is shared with updateNotification, so later notify
						// calls replace this notification. A player that failed to load posts none.
						if (mMediaPlayer.getState() == StatefulMediaPlayer.MPStates.LOADING) {
							startForeground(
									CommonConstant.NOTIFICATION_AUDIO_ID
									, getAudioNotification(getApplicationContext(), StatefulMediaPlayer.MPStates.STARTED));
						}
					}
					// Start player from PAUSE
					else if (mMediaPlayer.getState() == StatefulMediaPlayer.MPStates.PAUSED) {
						// The notification is rebuilt so its button shows pause and sends PAUSE.
						mMediaPlayer.start();
						updateNotification(StatefulMediaPlayer.MPStates.STARTED);

						for (AudioPlayerServiceInterface apsi : mClients) {
							apsi.onPlayerPlaySuccess();
						}
					} else {
						// A PLAY with no URL while the player is not paused has nothing to act on.
						Util.showStackTrace("AudioPlayerService Error = URL is empty", true);
						return Service.START_NOT_STICKY;
					}
					break;
				}

				case PAUSE: {
					if (mMediaPlayer.isStarted()) {
						mMediaPlayer.pause();
						updateNotification(StatefulMediaPlayer.MPStates.PAUSED);

						for (AudioPlayerServiceInterface apsi : mClients) {
							apsi.onPlayerPlayPause();
						}
					}
					break;
				}

				case FAST_FORWORD: {
					// getDuration returns -1 when the length is unknown. In that case seeking is
					// skipped. Example: at 50000 of 70000 ms, 80000 exceeds the duration, so the
					// seek goes to 69999.
					if (mMediaPlayer.isStarted() && mMediaPlayer.getDuration() != -1) {
						mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + AUDIO_FAST_FORWARD_SECOUND <= mMediaPlayer.getDuration()
								? mMediaPlayer.getCurrentPosition() + AUDIO_FAST_FORWARD_SECOUND : mMediaPlayer.getDuration() - 1);

						for (AudioPlayerServiceInterface apsi : mClients) {
							apsi.onPlayerPlaySeeking();
						}
					}
					break;
				}

				case REWIN: {
					if (mMediaPlayer.isStarted() && mMediaPlayer.getDuration() != -1) {
						// The position is clamped at 0. Example: 10000 - 15000 is negative, so the
						// seek goes to 0; from 40000 it goes to 25000.
						mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() - AUDIO_REWIN_SECOUND > 0
								? mMediaPlayer.getCurrentPosition() - AUDIO_REWIN_SECOUND : 0);

						for (AudioPlayerServiceInterface apsi : mClients) {
							apsi.onPlayerPlaySeeking();
						}
					}
					break;
				}

				case STOP: {
					stopMediaPlayer();
					break;
				}

				case SEEKING: {
					if (mMediaPlayer.isStarted()) {
						// If the intent lacks the position extra, the seek goes to 0.
						mMediaPlayer.seekTo(intent.getIntExtra("SEEKING_POSITION", 0));

						for (AudioPlayerServiceInterface apsi : mClients) {
							apsi.onPlayerPlaySeeking();
						}
					}
					break;
				}
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service, so
		// playback is not resumed.
		return Service.START_NOT_STICKY;

	}

	@Override
	public void onDestroy() {
		stopMediaPlayer();

		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mNotificationReceiver);
		super.onDestroy();
	}

	/**
	 * Tears down the old player, stops any video playback, then prepares the new URL
	 * asynchronously. onPrepared starts playback, and a failure here resets the player and reports
	 * an error.
	 */
	private void initializePlayer(String url) {
		if (mMediaPlayer != null) {
			// Callbacks are detached before release so that no late event from the old player
			// reaches the service.
			setMediaPlayerCallback(null);
			stopMediaPlayer();
		}

		if (VideoPlayer.getInstance(getApplicationContext()).isValidMediaPlayer()) {
			try {
				VideoPlayer.getInstance(getApplicationContext()).stopVideo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mMediaPlayer = new StatefulMediaPlayer();
		setMediaPlayerCallback(this);
		// The stream type is set before setDataSource, while the player is still idle.
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			mMediaPlayer.setDataSource(url);
			mMediaPlayer.prepareAsync();

			for (AudioPlayerServiceInterface apsi : mClients) {
				apsi.onPlayerPlayLoading();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On a bad URL the foreground state is dropped and the player is reset so that a later
			// PLAY can load again.
			stopForeground(true);
			mMediaPlayer.reset();

			for (AudioPlayerServiceInterface apsi : mClients) {
				apsi.onPlayerPlayError();
			}
		}
	}

	private void setMediaPlayerCallback(AudioPlayerService listener) {
		if (listener == null) {
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnInfoListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnSeekCompleteListener(null);
		} else {
			mMediaPlayer.setOnPreparedListener(listener);
			mMediaPlayer.setOnBufferingUpdateListener(listener);
			mMediaPlayer.setOnErrorListener(listener);
			mMediaPlayer.setOnInfoListener(listener);
			mMediaPlayer.setOnCompletionListener(listener);
			mMediaPlayer.setOnSeekCompleteListener(listener);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		if (mediaplayer != null) {
			// Playback starts as soon as preparation ends. Clients then get the same success
			// callback as a resume.
			mediaplayer.start();

			for (AudioPlayerServiceInterface apsi : mClients) {
				apsi.onPlayerPlaySuccess();
			}
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// A seek on a player that is not started also starts it. Clients are told success, not
		// seeking.
		if (!mMediaPlayer.isStarted()) {
			mp.start();
		}

		for (AudioPlayerServiceInterface apsi : mClients) {
			apsi.onPlayerPlaySuccess();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion. The reset lets a new PLAY load cleanly.
		stopForeground(true);
		mMediaPlayer.reset();

		for (AudioPlayerServiceInterface apsi : mClients) {
			apsi.onPlayerPlayError();
		}

		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// false tells MediaPlayer the info event was not handled.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the end of the track the player is reset rather than released, and the notification
		// is removed along with the foreground state.
		stopForeground(true);
		mMediaPlayer.reset();

		for (AudioPlayerServiceInterface apsi : mClients) {
			apsi.onPlayerPlayCompletion();
		}
	}

	/**
	 * Both fields are set only in getAudioNotification and are reused by updateNotification.
	 */
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;

	private RemoteViews getContentView(Context context, StatefulMediaPlayer.MPStates mPStates) {
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_audio);
		// Title and description come from the "AUDIO_INFO_DB" preferences and default to empty.
		LocalSharedPreferences lsp = new LocalSharedPreferences(context, "AUDIO_INFO_DB");
		String txtTitle = lsp.getValue("AUDIO_INFO_TITLE", "");
		String txtSubTitle = lsp.getValue("AUDIO_INFO_DESC", "");

		String imageUrl = null;
		UrlDBManager urlDbMgr;
		InputStream imgStream = null;
		if (!Util.IsEmpty(imageUrl).equals("")) {
			urlDbMgr = new UrlDBManager(getApplicationContext());
			imgStream = urlDbMgr.getStream(imageUrl);
		}

		if (imgStream != null) {
			CopyInputStream copyInputStream = new CopyInputStream(imgStream);

			try {
				InputStream calcSizeStream = new ByteArrayInputStream(copyInputStream.getByteArray());
				InputStream resoImgStream = new ByteArrayInputStream(copyInputStream.getByteArray());

				BitmapOptionManager bitmapOptionManager = new BitmapOptionManager();

				int reqWidth = (int) SystemUtil.getPixelByDipID(getApplicationContext(), R.dimen.notification_img_size);
				int reqHeight = (int) SystemUtil.getPixelByDipID(getApplicationContext(), R.dimen.notification_img_size);

				int sampledSize = ImageUtil.getSampleSizeCalculation(reqWidth, reqHeight, calcSizeStream);
				calcSizeStream.close();

				if (sampledSize > 0) {
					bitmapOptionManager.setSampleSize(sampledSize);
				}

				Bitmap bannerBmp = BitmapFactory.decodeStream(resoImgStream, null, bitmapOptionManager.getOption());

				if (bannerBmp != null) {
					contentView.setImageViewBitmap(R.id.imgNoti, bannerBmp);
				}

				resoImgStream.close();

			} catch (Exception e) {
				e.printStackTrace();
				contentView.removeAllViews(R.id.imgNoti);

			} finally {
				copyInputStream.close();
			}

		} else {
			contentView.setImageViewResource(R.id.imgNoti, R.drawable.ic_launcher);
		}

		// Set Text
		contentView.setTextViewText(R.id.txtTitle, txtTitle);
		// An empty subtitle hides its view instead of leaving a blank line.
		if (Util.IsEmpty(txtSubTitle).equals("")) {
			contentView.setViewVisibility(R.id.txtSubTitle, View.GONE);
		} else {
			contentView.setTextViewText(R.id.txtSubTitle, txtSubTitle);
		}

		// STARTED shows a pause icon that sends PAUSE. Every other state shows a play icon that
		// sends PLAY with no URL, which resumes a paused player. Both use request code
		// PLAY.value(), and Intent matching ignores extras, so they share one PendingIntent.
		// FLAG_UPDATE_CURRENT then overwrites its extras with whichever state was built last.
		if (mPStates == StatefulMediaPlayer.MPStates.STARTED) {
			contentView.setImageViewResource(R.id.btnPlay, R.drawable.btn_status_pause_selector);
			PendingIntent pi = PendingIntent.getService(context, CommonConstant.AUDIO_CONTROL.PLAY.value(),
					new Intent(context, AudioPlayerService.class)
							.putExtra("SERVICE_AUDIO_CONTROL", CommonConstant.AUDIO_CONTROL.PAUSE.value()),
					PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(R.id.btnPlay, pi);
		} else {
			contentView.setImageViewResource(R.id.btnPlay, R.drawable.btn_status_play_selector);
			PendingIntent pi = PendingIntent.getService(context, CommonConstant.AUDIO_CONTROL.PLAY.value(),
					new Intent(context, AudioPlayerService.class)
							.putExtra("SERVICE_AUDIO_CONTROL", CommonConstant.AUDIO_CONTROL.PLAY.value()),
					PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(R.id.btnPlay, pi);
		}

		// The close button sends STOP under request code STOP.value(), so it holds its own
		// PendingIntent slot.
		PendingIntent pi = PendingIntent.getService(context, CommonConstant.AUDIO_CONTROL.STOP.value(),
				new Intent(context, AudioPlayerService.class)
						.putExtra("SERVICE_AUDIO_CONTROL", CommonConstant.AUDIO_CONTROL.STOP.value()),
				PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.btnClose, pi);

		return contentView;
	}

	private void updateNotification(StatefulMediaPlayer.MPStates mPStates) {
		// mBinder is always set, so the real guard is the manager: before the first foreground
		// start this call is a no-op.
		if (mBinder != null && mNotificationManager != null) {
			mBuilder.setContent(getContentView(getApplicationContext(), mPStates));
			mNotificationManager.notify(CommonConstant.NOTIFICATION_AUDIO_ID, mBuilder.build());
		}
	}

	private Notification getAudioNotification(Context context
			, StatefulMediaPlayer.MPStates mPStates) {
		// The manager is cached here for updateNotification.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O startForeground refuses a notification without a channel.
		String channelId = "common.lib.media.AudioPlayerService";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, "Audio Player", NotificationManager.IMPORTANCE_LOW));
		}
		// The builder is kept so that updates only swap its content view. setOngoing stops the
		// user from swiping the notification away.
		mBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
				.setSmallIcon(R.drawable.notice_audio)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
				.setWhen(System.currentTimeMillis())
				.setContent(getContentView(getApplicationContext(), mPStates))
				.setOngoing(true);

		return mBuilder.build();
	}
}
