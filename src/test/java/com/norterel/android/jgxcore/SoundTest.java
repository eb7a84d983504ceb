/*
 * Checks JNIApp's sound paths against Robolectric media shadows. The PCM audio device pulls
 * samples from the engine and stops writing while the window lacks focus. Music plays through a
 * MediaPlayer that follows focus and is freed on completion, and movies show in a VideoView placed
 * by the given rectangle and report touches and their end. The recorder writes a WAV file, or
 * reports failure when the microphone is refused.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.norterel.stubs.Engine;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SoundTest extends AppTest {
	@Test
	public void audioDeviceStreamsEnginePcmAndPausesWithFocus() throws Exception {
		Host host = start();
		AtomicInteger bytes = new AtomicInteger();
		AtomicReference<AudioFormat> format = new AtomicReference<AudioFormat>();
		// Counts the bytes written to any AudioTrack and keeps the format of the last write.
		ShadowAudioTrack.addAudioDataListener((track, data, f) -> { bytes.addAndGet(data.length); format.set(f); });
		// With these settings the engine is asked for 1024 bytes per mix, and a last argument of 0
		// gives a mono track at 22050 Hz.
		host.mApp.resetAudioDevice(22050, 512, 0);
		host.mApp.startAudioDevice();
		assertNotNull(Engine.await("nativeMixAudio(1024)", 2000));
		Thread.sleep(100);
		assertTrue(bytes.get() >= 1024);
		assertEquals(22050, format.get().getSampleRate());
		assertEquals(AudioFormat.CHANNEL_OUT_MONO, format.get().getChannelMask());
		// After focus is lost, 50 ms lets writes in flight finish; no growth over the next 100 ms
		// shows the device is paused.
		host.mController.windowFocusChanged(false);
		Thread.sleep(50);
		int paused = bytes.get();
		Thread.sleep(100);
		assertEquals(paused, bytes.get());
		host.mController.windowFocusChanged(true);
		Thread.sleep(100);
		assertTrue(bytes.get() > paused);
		host.mApp.stopAudioDevice();
	}

	@Test
	public void musicPlaysFromPositionOrAssetPausesWithFocusAndIsFreedWhenDone() throws Exception {
		Host host = start();
		String path = new File(host.mApp.mCacheDir, "data/config.txt").getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// A missing file returns -1. An existing path returns 0 and starts at the given position,
		// 1500 ms here.
		assertEquals(-1, host.mApp.playMusic("missing.ogg", 0, 1));
		assertEquals(0, host.mApp.playMusic(path, 1500, 0));
		JNIMusicPlayer music = host.mApp.mMusicPlayer;
		Host.idle();
		assertEquals(1500, music.mPlayer.getCurrentPosition());
		assertTrue(music.mPlayer.isPlaying());
		host.mController.windowFocusChanged(false);
		assertFalse(music.mPlayer.isPlaying());
		host.mController.windowFocusChanged(true);
		assertTrue(music.mPlayer.isPlaying());
		// Completion frees the player on the next frame. The same JNIMusicPlayer then gets a new
		// mPlayer for an asset name once media info is given for any source.
		shadowOf(music.mPlayer).invokeCompletionListener();
		host.frame();
		assertNull(music.mPlayer);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		assertEquals(0, host.mApp.playMusic("Default.png", 0, 1));
		Host.idle();
		assertTrue(music.mPlayer.isPlaying());
	}

	@Test
	public void movieShowsInRectAndReportsEndAndTouch() {
		Host host = start();
		// The rectangle (40, 30, 320, 180) becomes a left margin of 40 and a height of 180. Touch
		// and completion reach the engine as nativeOnMovieTouched and nativeOnMoviePlayDone, and
		// stopMovie removes the view.
		host.mApp.playMovie("file:///sdcard/intro.mp4", 0, 40, 30, 320, 180);
		Host.idle();
		VideoView video = host.mApp.mMoviePlayer.mVideoView;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video.getLayoutParams();
		assertEquals(40, lp.leftMargin);
		assertEquals(180, lp.height);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		host.gl(() -> {});
		assertTrue(called("nativeOnMovieTouched()"));
		assertTrue(called("nativeOnMoviePlayDone()"));
		host.mApp.stopMovie();
		Host.idle();
		assertEquals(-1, host.mApp.mGameFrame.indexOfChild(video));
	}

	@Test
	public void recordingWritesWavAndRefusedMicReportsFailure() throws Exception {
		Host host = start();
		shadowOf(host.mActivity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		host.mApp.AudioRecorder_Start(16000);
		Host.idle();
		Thread.sleep(200);
		host.mApp.AudioRecorder_Stop();
		// The WAV path lies between the success prefix and the closing parenthesis.
		String done = Engine.await("nativeOnRecordDone(1, ", 5000);
		File wav = new File(done.substring("nativeOnRecordDone(1, ".length(), done.length() - 1));
		try(RandomAccessFile f = new RandomAccessFile(wav, "r")) {
			// The WAV header is 44 bytes, and its sizes are little-endian, so they are
			// byte-reversed. The RIFF size at offset 4 is 36 + payload, and the data size at 40 is
			// the payload; a payload of 6400 gives 6436.
			int payload = (int) f.length() - 44;
			assertTrue(payload > 0);
			f.seek(4);
			assertEquals(36 + payload, Integer.reverseBytes(f.readInt()));
			f.seek(40);
			assertEquals(payload, Integer.reverseBytes(f.readInt()));
		}
		shadowOf(host.mActivity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		host.mApp.AudioRecorder_Start(16000);
		Host.idle();
		ShadowActivity.PermissionsRequest request = shadowOf(host.mActivity).getLastRequestedPermission();
		host.mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		// A denied microphone reports code 0 with an empty path.
		assertNotNull(Engine.await("nativeOnRecordDone(0, )", 5000));
	}
}
