/*
 * Base activity that loads the native library, makes the window fullscreen with no title, and
 * forwards lifecycle, result, permission, key and touch callbacks to one JNIApp. It passes itself
 * as JNIApp's listener; subclasses override the empty hooks at the end.
 */
package com.norterel.android.jgxcore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base activity of the game: loads the engine, hands every lifecycle, input and result callback
 * to JNIApp, and runs fullscreen with no title.
 */
public class SimpleActivity extends Activity implements JNIApp.MainActivityListener {
	static {
		// Runs when the class loads, before any instance exists, so native methods can be called
		// from onCreate.
		System.loadLibrary("jgxcore");
	}

	protected JNIApp mMainApp = new JNIApp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, so this comes before
		// mMainApp.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The activity is passed twice: once as the host activity and once as the listener that
		// receives the hooks below.
		mMainApp.onCreate(this, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mMainApp.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mMainApp.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMainApp.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMainApp.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMainApp.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mMainApp.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mMainApp.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mMainApp.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When JNIApp does not take the key, as with the volume keys, the system handles it.
		return mMainApp.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mMainApp.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return mMainApp.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go only to JNIApp; there is no fallback to the default handling.
		return mMainApp.onTouchEvent(event);
	}

	/**
	 * Empty hooks called through MainActivityListener; a subclass overrides the ones it needs.
	 */
	public void onAppStart() {}
	public void onUnpackStart() {}
	public void onUnpackEnd() {}
	public void onUnpackFailed(String reason) {}
}
