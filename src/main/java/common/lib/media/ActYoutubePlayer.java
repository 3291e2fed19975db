/*
 * Opens a YouTube video in its own activity. onCreate reads the video id and developer key from
 * the saved state when the activity is re-created, or else from the launching Intent. It then
 * checks that the YouTube API service is available and puts a FragYoutube carrying both values
 * into R.id.mainContainer. onSaveInstanceState writes the same two keys back, so a re-created
 * activity finds them again.
 */
package common.lib.media;

import android.common.lib.R;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

import common.lib.utility.Util;

/**
 * @ className : ActYoutubePlayer
 * @ description : youtube player를 활성화
 */
public class ActYoutubePlayer extends FragmentActivity {
	private FragYoutube fragYoutube;
	private String videoId;
	private String devKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("onCreate");
		setContentView(R.layout.youtube_player);

		if(savedInstanceState != null) {
			videoId = savedInstanceState.getString("YOUTUBE_ID");
			devKey = savedInstanceState.getString("DEVELOPER_KEY"); 
		} else {
			videoId = getIntent().getStringExtra("YOUTUBE_ID");
			devKey = getIntent().getStringExtra("DEVELOPER_KEY");
		}
		
		// Both values, after Util.IsEmpty, must differ from the empty string. If either fails, the
		// activity finishes and shows a toast instead of a player.
		if(!Util.IsEmpty(videoId).equals("") && !Util.IsEmpty(devKey).equals("")) {
			checkYouTubeApi();

			// The fragment is added whatever the API check reported.
			fragYoutube = new FragYoutube();
			Bundle bundle = new Bundle();
			bundle.putString("YOUTUBE_ID", videoId);
			bundle.putString("DEVELOPER_KEY", devKey); 
			fragYoutube.setArguments(bundle);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.mainContainer, fragYoutube, fragYoutube.getClass().getName());
			// commitAllowingStateLoss lets the replace go through even after state has been saved,
			// at the cost of that change being lost on restore.
			transaction.commitAllowingStateLoss();
		} else {
			Util.showStackTrace("videoId = " + videoId + ", devKey = " + devKey + " is empty", true);
			finish();
			Toast.makeText(this, "Invalid youtube video", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		Util.log("onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("YOUTUBE_ID", videoId);
		outState.putString("DEVELOPER_KEY", devKey);
	}
	
	/** 
	 * @ description CheckYouTube API Setup
	 */
	private void checkYouTubeApi() {
		YouTubeInitializationResult errorReason = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, 1).show();
		} else if (errorReason != YouTubeInitializationResult.SUCCESS) {
			String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
