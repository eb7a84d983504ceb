// Stand-in for the native game engine's mixer: a square wave, produced in real time (about
// 10 ms a call), so the audio thread is paced as a blocking AudioTrack would pace it.
package com.norterel.stubs;

import com.norterel.android.jgxcore.JNIAudio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIAudio.class)
public class ShadowJNIAudio {
	@Implementation protected int nativeMixAudio(byte[] buffer, int size) throws InterruptedException {
		for(int i = 0; i + 1 < size; i += 2) {
			short s = (short) ((i / 2) % 100 < 50 ? 8000 : -8000);
			buffer[i] = (byte) s;
			buffer[i + 1] = (byte) (s >> 8);
		}
		Engine.call("nativeMixAudio", size);
		Thread.sleep(10);
		return size;
	}
}
