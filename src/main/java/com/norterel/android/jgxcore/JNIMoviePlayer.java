/*
 * Shows a movie in a VideoView added to the game frame. play and stop only post work to the UI
 * thread, and toEngine queues callbacks onto the GL view's thread so the engine's native callbacks
 * run there.
 */
package com.norterel.android.jgxcore;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays a movie in a VideoView over the game; its end and a touch on it are told to the engine.
 */
public class JNIMoviePlayer {
	private JNIApp mMainApp = null;
	VideoView mVideoView = null;

	public JNIMoviePlayer(JNIApp app) {
		mMainApp = app;
	}

	private void toEngine(final boolean done) {
		// Playback events arrive on the UI thread, so the native call is queued to the GL thread.
		mMainApp.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				if(done) { mMainApp.nativeOnMoviePlayDone(); } else { mMainApp.nativeOnMovieTouched(); }
			}
		});
	}

	public void play(final String url, int scale, final int x, final int y, final int width, final int height) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Any earlier movie is stopped and removed first, so only one VideoView is shown
				// at a time.
				removeView();
				mVideoView = new VideoView(mMainApp.mMainActivity);
				// Size and margins are pixels in the game frame; for example, x 10 and y 20 put
				// the view's top-left corner 10 px right and 20 px down.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
				lp.leftMargin = x;
				lp.topMargin = y;
				mVideoView.setLayoutParams(lp);
				mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) { toEngine(true); }
				});
				mVideoView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only ACTION_DOWN is reported, so a touch reaches the engine once and not
						// for every move.
						if(event.getActionMasked() == MotionEvent.ACTION_DOWN) { toEngine(false); }
						// Consumes every touch so none reaches the game underneath.
						return true;
					}
				});
				mMainApp.mGameFrame.addView(mVideoView);
				mVideoView.setVideoPath(url);
				mVideoView.start();
			}
		});
	}

	private void removeView() {
		if(mVideoView != null) {
			mVideoView.stopPlayback();
			mMainApp.mGameFrame.removeView(mVideoView);
			mVideoView = null;
		}
	}

	public void stop() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			public void run() { removeView(); }
		});
	}
}
