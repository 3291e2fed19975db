/*
 * Shows FragVideoPlayer full screen for a video URL, download URL and thumbnail passed in the
 * intent, keeping the screen on while the activity exists. The volume keys are not applied here. A
 * volume key press is turned into the expected next volume level, which is sent as a local
 * broadcast for whatever view listens.
 */
package kr.co.i2l.platform2.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.utility.Util;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.contents.FragVideoPlayer;

public class ActVideoPlayerFullScreen extends FragmentActivity {
    /* Member Variables */
    private String mVideoUrl;
    private String mDownloadUrl;
    private String mThumb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.logTest("onCreate");
        setContentView(R.layout.activity_fragment);

        //Get Intents data
        Intent intent = getIntent();
        // The extra keys "URL", "DOWNLOAD_URL" and "THUMB" must match the launcher's. A missing
        // extra reaches the fragment as null.
        mVideoUrl = intent.getStringExtra("URL");
        mDownloadUrl = intent.getStringExtra("DOWNLOAD_URL");
        mThumb = intent.getStringExtra("THUMB");

        //Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Create Video Player fragment
        FragVideoPlayer fragmentVideoPlayer = FragVideoPlayer.newInstance(mVideoUrl, mDownloadUrl, mThumb, true);

        //Commit Video Player fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragmentContainer, fragmentVideoPlayer);
        // Allowing state loss lets the commit go through even after state was saved, at the cost
        // of the transaction possibly not being restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Util.logTest("onPostCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.logTest("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.logTest("onStop");
    }

    @Override
    protected void onDestroy() {
        Util.logTest("onDestory");
        super.onDestroy();

        //Reset flags on screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Steps the music stream level by one and keeps it within 0 and the stream
                // maximum. Example: with max 15, UP at 15 sends 15 and DOWN at 0 sends 0.
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (max > volume)
                        volume+=1;
                }else{
                    if (volume > 0)
                        volume-=1;
                }

                //Broadcasting and setting change view status;
                Intent intent = new Intent("broadcast.key.volume.changed");
                intent.putExtra("broadcast.key.volume.value", volume);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                // Returning false leaves the key unconsumed, so the window's own volume handling
                // can still run. The broadcast value is the level expected after that one step.
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
