// Stand-in for the part of the Android host that Robolectric leaves out: it has no GL surface, so
// this plays the surface's life on the GL thread (created, sized, frames) and lets the main
// looper run what was posted to it.
package com.norterel.android.jgxcore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.norterel.android.aipool.mi.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class Host {
	public final ActivityController<MainActivity> mController;
	public final MainActivity mActivity;
	public final JNIApp mApp;

	/**
	 * Creates, starts and resumes MainActivity in the manifest's orientation, as a device does,
	 * and gives its window the focus.
	 */
	public Host() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		try {
			mActivity.setRequestedOrientation(mActivity.getPackageManager()
					.getActivityInfo(mActivity.getComponentName(), 0).screenOrientation);
		} catch(Exception e) { throw new IllegalStateException(e); }
		mController.windowFocusChanged(true);
		mApp = ((SimpleActivity) mActivity).mMainApp;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs r on the GL thread, waits for it, then lets the main looper run. */
	public void gl(final Runnable r) {
		final CountDownLatch done = new CountDownLatch(1);
		mApp.mGLView.queueEvent(() -> { try { r.run(); } finally { done.countDown(); } });
		try {
			if(!done.await(20, TimeUnit.SECONDS)) { throw new IllegalStateException("GL thread stuck"); }
		} catch(InterruptedException e) { throw new IllegalStateException(e); }
		idle();
	}

	public void surface(final int w, final int h) {
		gl(() -> { mApp.mGLView.onSurfaceCreated(null, null); mApp.mGLView.onSurfaceChanged(null, w, h); });
	}

	public void frame() {
		gl(() -> mApp.mGLView.onDrawFrame(null));
	}

	public void touch(int action, float x, float y) {
		mActivity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
}
