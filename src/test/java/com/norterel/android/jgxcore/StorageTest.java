/*
 * Checks JNIApp's persistent key store, its font, and a set of device helpers against Robolectric
 * shadows. Keys written with setSecurity are read back after a fresh start, including the
 * generated OpenUDID under "udid". The device test walks shared data through an installed package,
 * then network type from Wi-Fi state, GBK conversion, vibration, clipboard, app lookup, URL
 * opening, orientation and the splash screen.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import org.junit.Test;

public class StorageTest extends AppTest {
	@Test
	public void securityKeysSurviveRestart() {
		Host first = start();
		// An unset key reads as null, and a later write to the same key replaces the earlier
		// value.
		assertNull(first.mApp.getSecurity("best"));
		first.mApp.setSecurity("best", "1200");
		first.mApp.setSecurity("name", "Ann");
		first.mApp.setSecurity("best", "1500");
		JNIApp again = start().mApp;
		assertEquals("1500", again.getSecurity("best"));
		assertEquals("Ann", again.getSecurity("name"));
		assertEquals(first.mApp.mOpenUDID, again.getSecurity("udid"));
		// The OpenUDID is 16 lowercase hex digits.
		assertTrue(first.mApp.mOpenUDID.matches("[0-9a-f]{16}"));
		// Neither a null value nor a 70000-character one replaces the stored "Ann", and the other
		// keys are left untouched.
		again.setSecurity("name", null);
		again.setSecurity("name", new String(new char[70000]));
		assertEquals("Ann", again.getSecurity("name"));
		assertEquals("1500", again.getSecurity("best"));
		assertEquals(first.mApp.mOpenUDID, again.getSecurity("udid"));
	}

	@Test
	public void graphUtilsHoldAppFont() {
		JNIApp app = start().mApp;
		assertTrue(app.getGraphUtils() == app.mGraphUtils);
		assertTrue(shadowOf(app.mGraphUtils.mFontFace).getFontDescription().getFamilyName().contains("ARLRDBD.TTF"));
	}

	@Test
	public void deviceCallsFollowDeviceState() {
		Host host = start();
		JNIApp app = host.mApp;
		// Shared data fails with -1 and reads null until a package named com.norterel.shareddata
		// with a data directory is installed; after that, writes return 0 and read back.
		assertEquals(-1, app.setSharedData("scores", "best", "1"));
		assertNull(app.getSharedData("scores", "best"));
		PackageInfo shared = new PackageInfo();
		shared.packageName = "com.norterel.shareddata";
		shared.applicationInfo = new ApplicationInfo();
		shared.applicationInfo.packageName = shared.packageName;
		shared.applicationInfo.targetSdkVersion = 34;
		shared.applicationInfo.dataDir = host.mActivity.getDir("shareddata", 0).getPath();
		shadowOf(host.mActivity.getPackageManager()).installPackage(shared);
		assertEquals(0, app.setSharedData("scores", "best", "1"));
		assertEquals("1", app.getSharedData("scores", "best"));
		WifiManager wifi = (WifiManager) host.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// Wi-Fi on gives network type 2, and Wi-Fi off gives 1.
		assertEquals(2, app.getNetworkType());
		wifi.setWifiEnabled(false);
		assertEquals(1, app.getNetworkType());
		// A Chinese character maps to its two-byte GBK code, while ASCII passes through unchanged.
		assertEquals(0xA1B0, app.unicode16ToGBK('\u554a'));
		assertEquals('A', app.unicode16ToGBK('A'));
		app.vibrate(0);
		// vibrate(0) still vibrates for 200 ms.
		assertEquals(200, shadowOf((Vibrator) host.mActivity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		app.setPasteboardValue("copied");
		assertEquals("copied", app.getPasteboardValue());
		assertEquals(0, app.isAppInstalled("nosuchapp"));
		app.shellExec("http://localhost/news");
		Intent view = shadowOf(host.mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Orientation 2 gives LANDSCAPE and 1 gives SENSOR_PORTRAIT, applied only after the main
		// looper idles.
		app.setOrientation(2);
		Host.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.mActivity.getRequestedOrientation());
		app.setOrientation(1);
		Host.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, host.mActivity.getRequestedOrientation());
		// Hiding the splash clears mBackGround, and showing it sets the field again.
		app.hideSplashScreen();
		Host.idle();
		assertNull(app.mBackGround);
		app.showSplashScreen();
		Host.idle();
		assertNotNull(app.mBackGround);
	}
}
