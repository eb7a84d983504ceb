package com.norterel.android.jgxcore;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's surface and GL thread: initialises the app on the first surface change, then runs
 * update and draw once a frame, paced to the speed the engine asks for.
 */
public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private JNIApp mMainApp = null;
	private long mFrameTime = 1000 / 60;
	private long mLastFrame = 0;
	private volatile boolean mPaused = false;
	private volatile boolean mWaitSurface = false;

	public GLView(JNIApp app) {
		super(app.mMainActivity);
		mMainApp = app;
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	public void setUpdateSpeed(int fps) {
		if(fps > 0) { mFrameTime = 1000 / fps; }
	}

	public void pauseOnMainThread(boolean pause) {
		mPaused = pause;
	}

	/**
	 * Frames stop until the surface reports its new size.
	 */
	public void onOrientationChanged() {
		mWaitSurface = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A surface re-created after init means the EGL context was lost and comes back.
		if(mMainApp.bInited) { mMainApp.onEGLResume(); }
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		mWaitSurface = false;
		mMainApp.initApp(w, h);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mMainApp.onEGLPause();
			}
		});
		super.surfaceDestroyed(holder);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if(mPaused || mWaitSurface) { return; }
		long wait = mLastFrame + mFrameTime - System.currentTimeMillis();
		if(wait > 0) {
			try { Thread.sleep(wait); } catch(InterruptedException e) { return; }
		}
		mLastFrame = System.currentTimeMillis();
		mMainApp.update();
		mMainApp.draw();
	}
}
