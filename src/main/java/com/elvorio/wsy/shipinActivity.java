/*
 * Shows a loading indicator while the VideoView prepares the URI from the intent. When the video
 * is ready, the indicator is hidden and playback starts; on an error, it is hidden and a toast is
 * shown. The back button finishes the screen, and onDestroy stops playback.
 */
package com.elvorio.wsy;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays a chat video, the "url" extra (a MyHttpConnection.getMediaURL address).
 */
public class shipinActivity extends MyBaseActivity {

	VideoView vvVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipin);
		findViewById(R.id.btnBack).setOnClickListener(this);

		// Final so the two anonymous listeners below can hide it.
		final View pbLoading = findViewById(R.id.pbLoading);
		vvVideo = (VideoView) findViewById(R.id.vvVideo);
		vvVideo.setMediaController(new MediaController(this));
		vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				pbLoading.setVisibility(View.GONE);
				vvVideo.start();
			}
		});
		vvVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				pbLoading.setVisibility(View.GONE);
				Toast.makeText(mContext, "视频播放失败！", Toast.LENGTH_SHORT).show();
				// Returning true marks the error as handled, so VideoView shows no dialog of its
				// own and does not fall through to its completion callback.
				return true;
			}
		});
		vvVideo.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
	}

	@Override
	protected void onDestroy() {
		// Releases the VideoView's media player before the activity is torn down.
		vvVideo.stopPlayback();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) finish();
	}
}
