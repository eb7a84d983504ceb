package com.norterel.android.jgxcore;

import android.app.Activity;
import android.graphics.Typeface;

/**
 * Holds the app's font for the engine, which gets this object through JNIApp.getGraphUtils().
 */
public class JNIGraphUtils {
	Activity mMainActivity = null;
	Typeface mFontFace = Typeface.DEFAULT;

	public JNIGraphUtils(Activity activity) {
		mMainActivity = activity;
	}

	public void setFontFace(Typeface typeface) {
		mFontFace = typeface;
	}
}
