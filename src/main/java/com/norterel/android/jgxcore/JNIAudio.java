/*
 * Streams mixed PCM from the engine to an AudioTrack. startDevice builds the track and a byte
 * buffer from the sample rate, prebuffer frame count and channel mode stored by reset, then a
 * thread loops, calling nativeMixAudio and writing the bytes. onPause and onResume pause the track
 * and park or wake the thread on mPauseLock, and stopDevice ends the loop and releases the track.
 */
package com.norterel.android.jgxcore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The engine mixer's output device: a thread pulls PCM from the engine and writes it to an
 * AudioTrack of the format that reset gives.
 */
public class JNIAudio implements Runnable {
	private AudioTrack mTrack = null;
	private Thread mThread = null;
	private volatile boolean mRunning = false;
	private volatile boolean mPaused = false;
	private byte[] mBuffer = null;
	private final Object mPauseLock = new Object();
	private int mSampleRate = 44100;
	private int mPrebuffer = 1024;
	private boolean mStereo = true;

	public JNIAudio() {}

	/**
	 * Fills buffer with up to size bytes of 16-bit PCM from the engine's mixer; returns the count.
	 */
	private native int nativeMixAudio(byte[] buffer, int size);

	public synchronized void reset(int samplerate, int sampleprebuffer, int isstereo) {
		// A running device is restarted so the new format takes effect at once; a stopped one only
		// stores it.
		boolean running = mRunning;
		stopDevice();
		mSampleRate = samplerate;
		mPrebuffer = sampleprebuffer;
		mStereo = isstereo != 0;
		if(running) { startDevice(); }
	}

	public synchronized void startDevice() {
		if(mRunning) { return; }
		int channels = mStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		// Bytes per frame at 16 bits per channel. For example, 1024 stereo frames make a 4096-byte
		// buffer, and the track's buffer is raised to the platform minimum if that is larger.
		int frame = mStereo ? 4 : 2;
		int size = Math.max(AudioTrack.getMinBufferSize(mSampleRate, channels, AudioFormat.ENCODING_PCM_16BIT),
				mPrebuffer * frame);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channels,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		mBuffer = new byte[mPrebuffer * frame];
		mRunning = true;
		// While paused, the track is built but not played; onResume plays it.
		if(!mPaused) { mTrack.play(); }
		mThread = new Thread(this, "JNIAudio");
		mThread.start();
	}

	public synchronized void stopDevice() {
		if(!mRunning) { return; }
		mRunning = false;
		// Wakes a thread parked in the pause wait, so it sees mRunning false and leaves. The join
		// waits at most one second before the track is stopped.
		synchronized(mPauseLock) { mPauseLock.notifyAll(); }
		try { mThread.join(1000); } catch(InterruptedException e) {}
		mThread = null;
		mTrack.stop();
		mTrack.release();
		mTrack = null;
	}

	public synchronized void onPause() {
		mPaused = true;
		if(mTrack != null) { mTrack.pause(); }
	}

	public synchronized void onResume() {
		mPaused = false;
		if(mTrack != null) { mTrack.play(); }
		synchronized(mPauseLock) { mPauseLock.notifyAll(); }
	}

	@Override
	public void run() {
		while(mRunning) {
			synchronized(mPauseLock) {
				while(mPaused && mRunning) {
					try { mPauseLock.wait(); } catch(InterruptedException e) { return; }
				}
			}
			if(!mRunning) { break; }
			int n = nativeMixAudio(mBuffer, mBuffer.length);
			// In stream mode, write blocks until the bytes are queued, which paces the loop to
			// playback. A count of 0 or less writes nothing.
			if(n > 0) { mTrack.write(mBuffer, 0, n); }
		}
	}
}
