// Stand-in for the native game engine: JNIStream's native method, recorded by Engine.
package com.norterel.stubs;

import android.content.res.AssetManager;

import com.norterel.android.jgxcore.JNIStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIStream.class)
public class ShadowJNIStream {
	@Implementation protected static void nativeSetAssetManager(AssetManager am) { Engine.call("nativeSetAssetManager", am != null); }
}
