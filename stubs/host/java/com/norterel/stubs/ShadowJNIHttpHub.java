// Stand-in for the native game engine: JNIHttpHub's result callback, recorded by Engine with the
// body as text.
package com.norterel.stubs;

import com.norterel.android.jgxcore.JNIHttpHub;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIHttpHub.class)
public class ShadowJNIHttpHub {
	@Implementation protected void nativeOnHttpDone(int cobj, int status, byte[] body) {
		Engine.call("nativeOnHttpDone", cobj, status, new String(body, StandardCharsets.UTF_8));
	}
}
