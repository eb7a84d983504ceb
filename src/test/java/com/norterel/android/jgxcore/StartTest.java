/*
 * Checks app start-up end to end. Building a Host puts the GL view and the splash into the game
 * frame. Giving it a surface unpacks bundled data into the cache, passes device properties to the
 * engine, and calls nativeInit with the surface size, an orientation code and the cache's parent
 * path; usage events go to the stats stub. Other tests cover orientation chosen by screen shape, a
 * second start that skips unpacking, a failed unpack, input delivered on the next frame, exit, and
 * battery level.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norterel.stubs.Engine;
import com.norterel.stubs.StatsServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
	@Test
	public void startUnpacksThenInitsEngineAndPostsStats() throws Exception {
		// A plain Host is built instead of start() so the test sets the surface size itself.
		Host host = new Host();
		assertSame(host.mApp.mGLView, host.mApp.mGameFrame.getChildAt(0));
		assertNotNull(host.mApp.mBackGround);
		host.surface(1280, 720);
		File cache = host.mApp.mCacheDir;
		assertEquals("level=1\nsound=on\n", new String(Files.readAllBytes(new File(cache, "data/config.txt").toPath())));
		assertTrue(new File(cache, "v1.dat").exists());
		assertTrue(called("nativeAddProperty(Identifier, com.norterel.android.aipool.mi)"));
		assertTrue(called("nativeAddProperty(AppVersionCode, 1)"));
		assertTrue(called("nativeAddProperty(DeviceID, 35)"));
		// A 1280×720 surface gives orientation code 2 here; with orientation unspecified, a
		// 720×1280 surface gives 1.
		assertTrue(called("nativeInit(1280, 720, 2, " + cache.getParent() + ", "));
		// A progress dialog was shown during the unpack and is hidden again once the surface call
		// returns.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// AutoHideSplashScreen is false: the splash stays until the engine hides it
		assertNotNull(host.mApp.mBackGround);
		for(String event : new String[]{"AppStart", "UppackStart", "UppackEnd"}) {
			String record = StatsServer.await(event, 5000);
			// Each record starts with the game id, then "|"-separated fields: the event, OpenUDID,
			// VersionCode and OSVersion.
			assertTrue(record, record.startsWith("gameid=107 error=|" + event + "|OpenUDID=" + host.mApp.mOpenUDID + "|VersionCode=1|OSVersion=35|"));
		}
		host.mController.pause();
		assertNotNull(StatsServer.await("AppSwitchOut", 5000));
	}

	@Test
	public void unlistedOrientationInitsEngineByScreenShape() {
		Host host = new Host();
		host.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		host.surface(720, 1280);
		assertTrue(called("nativeInit(720, 1280, 1, "));
	}

	@Test
	public void secondStartKeepsUnpackedFilesAndDeviceId() throws Exception {
		Host first = start();
		String udid = first.mApp.mOpenUDID;
		assertNotNull(StatsServer.await("UppackEnd", 5000));
		File config = new File(first.mApp.mCacheDir, "data/config.txt");
		assertTrue(config.delete());
		StatsServer.clear();
		Engine.clear();
		Host second = start();
		// The second start skips unpacking, so the deleted file stays gone. The stored OpenUDID is
		// reused and passed to the engine, and no UppackStart arrives within 300 ms; a timeout of
		// 0 only checks what is already recorded.
		assertFalse(config.exists());
		assertTrue(called("nativeInit(1280, 720, 2, "));
		assertTrue(called("nativeAddProperty(OpenUDID, " + udid + ")"));
		assertNotNull(StatsServer.await("AppStart", 5000));
		Thread.sleep(300);
		assertNull(StatsServer.await("UppackStart", 0));
		assertEquals(udid, second.mApp.mOpenUDID);
	}

	@Test
	public void failedUnpackShowsErrorAndNeverInitsEngine() throws Exception {
		Host host = new Host();
		// a folder that is not empty, where the zip holds a file, makes the unpack fail
		assertTrue(new File(host.mActivity.getExternalFilesDir(null), "cache/readme.txt/x").mkdirs());
		host.surface(1280, 720);
		// After a failed unpack the engine is never initialised, an alert shows the storage
		// message, and UppackFailed carries the exception as its reason. Frames skip nativeUpdate,
		// and OK finishes the activity.
		assertFalse(called("nativeInit"));
		assertFalse(host.mApp.bInited);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("Extracting failed, please release some storage space and try again.",
				((TextView) ((ViewGroup) shadowOf(dlg).getView()).getChildAt(0)).getText().toString());
		assertTrue(StatsServer.await("UppackFailed", 5000).contains("|Reason=java.io.FileNotFoundException"));
		host.frame();
		assertFalse(called("nativeUpdate"));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(host.mActivity.isFinishing());
	}

	@Test
	public void inputReachesEngineOnNextFrame() throws Exception {
		Host host = start();
		host.frame();
		Engine.clear();
		host.touch(MotionEvent.ACTION_DOWN, 10, 20);
		host.touch(MotionEvent.ACTION_UP, 11, 21);
		host.mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Touches and keys are queued and reach the engine only on the next frame, in order. Down
		// is pen action 0 and up is 2, and the back key is sent as key event 0 without finishing
		// the activity.
		assertFalse(called("nativePenEvent"));
		host.frame();
		assertEquals("nativePenEvent(0, 0, 10, 20, 0)", Engine.calls().get(0));
		assertEquals("nativePenEvent(2, 0, 11, 21, 0)", Engine.calls().get(1));
		assertEquals("nativeKeyEvent(0, " + KeyEvent.KEYCODE_BACK + ")", Engine.calls().get(2));
		assertFalse(host.mActivity.isFinishing());
		// volume keys stay with the system
		assertFalse(host.mApp.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void exitAppFreesEngineAndFinishes() throws Exception {
		Host host = start();
		// exitApp finishes the activity at once. The engine is freed on the next frame, bInited
		// becomes false, and later frames no longer call nativeUpdate.
		host.gl(() -> host.mApp.exitApp());
		assertTrue(host.mActivity.isFinishing());
		host.frame();
		assertTrue(called("nativeFree"));
		assertFalse(host.mApp.bInited);
		Engine.clear();
		host.frame();
		assertFalse(called("nativeUpdate"));
	}

	@Test
	public void batteryLevelFollowsBroadcast() {
		Host host = start();
		host.mActivity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 25).putExtra(BatteryManager.EXTRA_SCALE, 50));
		Host.idle();
		// Level 25 out of a scale of 50 gives 0.5.
		assertEquals(0.5f, host.mApp.getBatteryLevel(), 0.0001f);
	}
}
