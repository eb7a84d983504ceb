package com.norterel.android.jgxcore;

/**
 * A data channel the engine created; it keeps the engine object it belongs to.
 */
public class JNIDataChannel {
	int mCObj = 0;

	public JNIDataChannel(int cobj) {
		mCObj = cobj;
	}
}
