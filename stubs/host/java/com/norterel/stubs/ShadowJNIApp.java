// Stand-in for the native game engine: JNIApp's native methods, recorded by Engine.
package com.norterel.stubs;

import com.norterel.android.jgxcore.JNIApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric, each method here replaces the JNIApp method of the same signature. It only
 * records its name and arguments through Engine and returns, so none of the game's own init,
 * update, draw or input handling runs.
 */
@Implements(JNIApp.class)
public class ShadowJNIApp {
	@Implementation protected void nativeInit(int w, int h, int orientation, String cachepath, int dpi, int cpuSpeed) { Engine.call("nativeInit", w, h, orientation, cachepath, dpi, cpuSpeed); }
	@Implementation protected void nativeFree() { Engine.call("nativeFree"); }
	@Implementation protected void nativeUpdate() { Engine.call("nativeUpdate"); }
	@Implementation protected void nativeDraw() { Engine.call("nativeDraw"); }
	@Implementation protected void nativeOnResume() { Engine.call("nativeOnResume"); }
	@Implementation protected void nativeOnPause() { Engine.call("nativeOnPause"); }
	@Implementation protected void nativeAddProperty(String key, String value) { Engine.call("nativeAddProperty", key, value); }
	@Implementation protected void nativeKeyEvent(int presstype, int keycode) { Engine.call("nativeKeyEvent", presstype, keycode); }
	@Implementation protected void nativePenEvent(int type, int code, int x, int y, int touchid) { Engine.call("nativePenEvent", type, code, x, y, touchid); }
	@Implementation protected void nativeAccEvent(double x, double y, double z) { Engine.call("nativeAccEvent", x, y, z); }
	@Implementation protected void nativeOnMoviePlayDone() { Engine.call("nativeOnMoviePlayDone"); }
	@Implementation protected void nativeOnMovieTouched() { Engine.call("nativeOnMovieTouched"); }
	@Implementation protected void nativeOnLineInput(int code, String line) { Engine.call("nativeOnLineInput", code, line); }
	@Implementation protected void nativeOnFileOpened(String filepath, int filesize) { Engine.call("nativeOnFileOpened", filepath, filesize); }
	@Implementation protected void nativeOnHoverEditEvent(int event, String text, int cursor) { Engine.call("nativeOnHoverEditEvent", event, text, cursor); }
	@Implementation protected void nativeOnKeyBoardShowUp(int height, int type) { Engine.call("nativeOnKeyBoardShowUp", height, type); }
	@Implementation protected void nativeOnKeyBoardSize(int height, int type) { Engine.call("nativeOnKeyBoardSize", height, type); }
	@Implementation protected void nativeOnKeyBoardHideDown(int duration) { Engine.call("nativeOnKeyBoardHideDown", duration); }
	@Implementation protected void nativeOnEditBoxSize(int width, int height) { Engine.call("nativeOnEditBoxSize", width, height); }
	@Implementation protected void nativeOnAdRewarded(float count) { Engine.call("nativeOnAdRewarded", count); }
	@Implementation protected void nativeOnAdInterstitialAdEvent(int event) { Engine.call("nativeOnAdInterstitialAdEvent", event); }
	@Implementation protected void nativeOnAdVideoAdEvent(int event) { Engine.call("nativeOnAdVideoAdEvent", event); }
	@Implementation protected void nativeOnCameraPreviewFrame(byte[] bytes, int w, int h, int orientation) { Engine.call("nativeOnCameraPreviewFrame", bytes, w, h, orientation); }
	@Implementation protected void nativeOnRecordDone(int status, String path) { Engine.call("nativeOnRecordDone", status, path); }
	@Implementation protected void nativeLocationOnEvent(int status) { Engine.call("nativeLocationOnEvent", status); }
}
