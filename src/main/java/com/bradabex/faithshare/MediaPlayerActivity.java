package com.bradabex.faithshare;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the media at the "url" extra (a resource that is not a PDF) with the standard controls.
 * Back closes it.
 */
public class MediaPlayerActivity extends Activity {
	protected VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mediaplayer);

		videoView=(VideoView)findViewById(R.id.videoView);
		MediaController mediaController=new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		// Also runs when the player's "cannot play" message is dismissed.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});

		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		videoView.requestFocus();
		videoView.start();
	}
}
