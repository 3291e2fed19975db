/*
 * Passes a volume value sent by local broadcast to a listener, and mutes or restores the music
 * stream while keeping the level to restore. The constructor registers the receiver with the app's
 * LocalBroadcastManager, so it receives as soon as it is built and keeps receiving until disable
 * unregisters it.
 */
package common.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.CommonConstant;

/**
 * Passes on the volume the player screens broadcast when a volume key is pressed, and mutes or
 * restores the music stream.
 */
public class VolumeChangeReceiver extends BroadcastReceiver {

    public interface VolumnChanged {
        void changed(int cur);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final VolumnChanged mListener;
    /**
     * Starts at the volume found at construction and is overwritten only by a mute that finds a
     * volume above zero.
     */
    private int mVolumeBeforeMute;

    public VolumeChangeReceiver(Context context, VolumnChanged listener) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mListener = listener;
        mVolumeBeforeMute = getCurrentVolume();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(this, new IntentFilter(CommonConstant.BROADCAST_KEY_VOLUME_CHANGE));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the broadcast carries no volume extra, the stream's current volume is passed
        // instead.
        mListener.changed(intent.getIntExtra(CommonConstant.BROADCAST_KEY_VOLUME_VALUE, getCurrentVolume()));
    }

    /**
     * true mutes the music stream, false puts back the volume it had before.
     */
    public void setVolume(boolean mute) {
        if (mute) {
            int current = getCurrentVolume();
            // A second mute must not store the 0 set by the first, or unmuting would stay silent.
            // With volume 7, mute stores 7; a second mute sees 0 and keeps 7.
            if (current > 0)
                mVolumeBeforeMute = current;
            // Flags 0 change the level without showing the system volume panel.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeMute, 0);
        }
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void disable() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
    }
}
