package com.norterel.android.jgxcore;

import android.content.res.AssetManager;

/**
 * Gives the engine's stream code the asset manager it reads packed files through.
 */
public class JNIStream {
	public static native void nativeSetAssetManager(AssetManager am);
}
