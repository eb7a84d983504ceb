// Stand-in for ARCore's Session (com.google.ar:core is not served here): no camera or tracking;
// each update gives a frame for the display geometry last set.
package com.google.ar.core;

import android.content.Context;

public class Session {
	int mWidth = 1, mHeight = 1;
	boolean mGeometryChanged = true;
	private boolean mResumed = false;
	private int mTextureName = 0;

	public Session(Context context) {}

	public boolean isSupported(Config config) { return config.mSession == this; }

	public void configure(Config config) {}

	public void resume() { mResumed = true; }

	public void pause() { mResumed = false; }

	public void close() { mResumed = false; }

	public void setDisplayGeometry(int rotation, int width, int height) {
		mGeometryChanged |= width != mWidth || height != mHeight;
		mWidth = width;
		mHeight = height;
	}

	public void setCameraTextureName(int textureName) { mTextureName = textureName; }

	public Frame update() {
		if(!mResumed) { throw new IllegalStateException("session not resumed"); }
		Frame frame = new Frame(this, mGeometryChanged);
		mGeometryChanged = false;
		return frame;
	}
}
