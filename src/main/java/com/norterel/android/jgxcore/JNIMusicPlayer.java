/*
 * Plays one music track at a time. Methods are synchronized on the player, except onCompletion,
 * which only sets a volatile flag that checkDone acts on once per frame. mPausedByApp tells a
 * lifecycle pause apart from a game pause(), so onResume restarts only the music that onPause
 * stopped.
 */
package com.norterel.android.jgxcore;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

/**
 * Background music through MediaPlayer: a file path (such as one in the unpacked cache) or an
 * asset name.
 */
public class JNIMusicPlayer implements MediaPlayer.OnCompletionListener {
	private JNIApp mMainApp = null;
	MediaPlayer mPlayer = null;
	private volatile boolean mDone = false;
	private boolean mPausedByApp = false;
	private float mVolume = 1.0f;

	public JNIMusicPlayer(JNIApp app) {
		mMainApp = app;
	}

	/**
	 * Returns 0 when the track plays from startpos (ms), -1 when it cannot be opened.
	 */
	public synchronized int play(String path, int startpos, int loop) {
		// The current track is released before opening the new one, so a failed open leaves no
		// music playing.
		stop();
		MediaPlayer player = new MediaPlayer();
		try {
			// An existing file is played by path; any other name is opened as an asset at its
			// offset inside the package.
			if(new File(path).exists()) {
				player.setDataSource(path);
			} else {
				AssetFileDescriptor afd = mMainApp.mMainActivity.getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			// prepare() is synchronous, so the track is ready and can seek before start().
			player.prepare();
			player.setLooping(loop != 0);
			player.setVolume(mVolume, mVolume);
			player.setOnCompletionListener(this);
			if(startpos > 0) { player.seekTo(startpos); }
			player.start();
		} catch(Exception e) {
			// Only the new player is released here; the old one was already stopped at the top.
			player.release();
			return -1;
		}
		// Cleared only after a successful start, so a late completion of the old track cannot stop
		// this one.
		mDone = false;
		mPlayer = player;
		return 0;
	}

	public synchronized void pause() {
		if(mPlayer != null && mPlayer.isPlaying()) { mPlayer.pause(); }
	}

	public synchronized void resume() {
		if(mPlayer != null && !mPlayer.isPlaying()) { mPlayer.start(); }
	}

	public synchronized void stop() {
		if(mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		mPausedByApp = false;
	}

	public synchronized void setVolume(int volume) {
		// Clamps to 0..100 and scales to 0..1, so 150 gives 1.0 and 50 gives 0.5; the value is
		// kept for tracks played later.
		mVolume = Math.max(0, Math.min(100, volume)) / 100.0f;
		if(mPlayer != null) { mPlayer.setVolume(mVolume, mVolume); }
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Runs on a MediaPlayer thread; the player is freed later, in checkDone.
		mDone = true;
	}

	/**
	 * Called once a frame: frees a player whose track has finished.
	 */
	public synchronized void checkDone() {
		if(mDone) {
			mDone = false;
			stop();
		}
	}

	public synchronized void onPause() {
		if(mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			// Marks that this pause came from the app lifecycle, not from the game.
			mPausedByApp = true;
		}
	}

	public synchronized void onResume() {
		// A track the game paused itself stays paused after the app resumes.
		if(mPlayer != null && mPausedByApp) { mPlayer.start(); }
		mPausedByApp = false;
	}
}
