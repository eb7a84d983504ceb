/*
 * Device-feature tests that drive JNIApp as the engine would and check the engine calls and
 * Android state that result: location with refusal and geocoding, camera preview frames, local
 * alarms and notifications, ad events, AR matrices and the remote push token.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.widget.FrameLayout;

import com.norterel.android.push.xinge.RemotePushService;
import com.norterel.stubs.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;

public class DeviceTest extends AppTest {
	@Test
	public void locationFixIsGeocodedAndRefusalReported() throws Exception {
		Host host = start();
		host.mApp.Location_Start();
		Host.idle();
		ShadowActivity.PermissionsRequest request = shadowOf(host.mActivity).getLastRequestedPermission();
		// Refusing the dialog makes JNILocation report status 2.
		host.mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertNotNull(Engine.await("nativeLocationOnEvent(2)", 2000));
		shadowOf(host.mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Address address = new Address(Locale.FRANCE);
		address.setCountryName("France");
		address.setLocality("Lyon");
		address.setAddressLine(0, "1 Place Bellecour");
		// The geocoder's next answer, used when the fix below is looked up.
		shadowOf(host.mApp.mLocation.mGeocoder).setFromLocation(Arrays.asList(address));
		host.mApp.Location_Start();
		Host.idle();
		LocationManager lm = (LocationManager) host.mActivity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(lm.getBestProvider(new Criteria(), true));
		fix.setLatitude(45.757);
		fix.setLongitude(4.832);
		fix.setAltitude(170);
		// The geocoding thread reports status 1 only after it has stored the address, so awaiting
		// that call makes the field checks that follow safe.
		shadowOf(lm).simulateLocation(fix);
		Host.idle();
		assertNotNull(Engine.await("nativeLocationOnEvent(1)", 2000));
		assertEquals(45.757, host.mApp.Location_getLatitude(), 1e-9);
		assertEquals(4.832, host.mApp.Location_getLongitude(), 1e-9);
		assertEquals(170, host.mApp.Location_getAltitude(), 1e-9);
		assertEquals("France", host.mApp.Location_getCountry());
		assertEquals("Lyon", host.mApp.Location_getCity());
		assertEquals("1 Place Bellecour", host.mApp.Location_getAddress());
		// An empty geocoder answer must clear the address fields and still report a fix.
		shadowOf(host.mApp.mLocation.mGeocoder).setFromLocation(new ArrayList<Address>());
		Engine.clear();
		// Moves the fix 2 s later, past the 1000 ms interval start() registered with, so it counts
		// as a new update.
		fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2000000000L);
		shadowOf(lm).simulateLocation(fix);
		Host.idle();
		assertNotNull(Engine.await("nativeLocationOnEvent(1)", 2000));
		// All three fields are empty, so their concatenation is empty too.
		assertEquals("", host.mApp.Location_getCountry() + host.mApp.Location_getCity() + host.mApp.Location_getAddress());
	}

	@Test
	public void cameraPreviewFramesReachEngine() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Camera 1 faces front with orientation 270, which must reach the engine unchanged.
		ShadowCamera.addCameraInfo(1, front);
		Host host = start();
		host.mApp.cameraStart(1);
		Host.idle();
		Camera.Size size = host.mApp.mCamera.mCamera.getParameters().getPreviewSize();
		assertEquals(size.width, host.mApp.cameraWidth());
		// A frame of width * height * 3 / 2 bytes, 1.5 bytes per pixel; 640 by 480, for example,
		// gives 460800.
		shadowOf(host.mApp.mCamera.mCamera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		// An empty GL task gives the GL side a turn before the check.
		host.gl(() -> {});
		assertTrue(called("nativeOnCameraPreviewFrame(byte[" + size.width * size.height * 3 / 2 + "], " + size.width + ", " + size.height + ", 270)"));
		host.mApp.cameraStop();
		Host.idle();
		// A stopped camera reports width 0.
		assertEquals(0, host.mApp.cameraWidth());
	}

	@Test
	public void alarmsReplaceCancelAndNotifyInBackground() throws Exception {
		Host host = start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.mActivity.getSystemService(Context.ALARM_SERVICE));
		// Two schedules under the same key must leave one alarm, the later one at least 60000 ms
		// after the first.
		host.mApp.scheduleLocalByInterval(60, "energy", "Energy", "Full again", "");
		long first = alarms.getScheduledAlarms().get(0).triggerAtTime;
		host.mApp.scheduleLocalByInterval(120, "energy", "Energy", "Full again", "");
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertTrue(alarms.getScheduledAlarms().get(0).triggerAtTime >= first + 60000);
		// Month 1 is Calendar's 0, so the expected time below is built with 0.
		host.mApp.scheduleLocalByDate(2030, 1, 2, 3, 4, 5, "event", "Tournament", "Starts now", "");
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2030, 0, 2, 3, 4, 5);
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime == c.getTimeInMillis()));
		// Pauses the activity and takes its focus, so the receiver handles the alarm as if the app
		// were in the background.
		host.mController.pause().windowFocusChanged(false);
		new AlarmReceiver().onReceive(host.mActivity, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent());
		Notification n = shadowOf((NotificationManager) host.mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The notification's title and text are the task and description given when scheduling.
		assertEquals("Energy", shadowOf(n).getContentTitle());
		assertEquals("Full again", shadowOf(n).getContentText());
		host.mApp.cancelLocal("energy");
		// Cancelling one key removes only its alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		host.mApp.cancelAllLocal();
		// cancelAllLocal reaches the remaining alarm through the stored key set.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void adsShowAndReportEventsAndReward() {
		Host host = start();
		host.mApp.initAd();
		Host.idle();
		assertEquals(1, host.mApp.hasRewardedVideo());
		host.mApp.showAd(10, 20);
		Host.idle();
		int[] size = new int[2];
		host.mApp.getAdSize(size);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) host.mApp.mAdSystem.mBanner.getLayoutParams();
		// The banner sits at the requested margins with the size getAdSize reports.
		assertArrayEquals(new int[]{10, 20, size[0], size[1]}, new int[]{lp.leftMargin, lp.topMargin, lp.width, lp.height});
		host.mApp.popupAd();
		host.mApp.showRewardedVideo();
		Host.idle();
		host.gl(() -> {});
		// The sublist begins at the first interstitial event, so any calls before it are ignored;
		// after that, events and the reward must come in exactly this order.
		assertEquals(Arrays.asList("nativeOnAdInterstitialAdEvent(1)", "nativeOnAdVideoAdEvent(1)", "nativeOnAdInterstitialAdEvent(3)",
				"nativeOnAdInterstitialAdEvent(4)", "nativeOnAdInterstitialAdEvent(1)", "nativeOnAdVideoAdEvent(3)",
				"nativeOnAdRewarded(1.0)", "nativeOnAdVideoAdEvent(4)", "nativeOnAdVideoAdEvent(1)"),
				Engine.calls().subList(Engine.calls().indexOf("nativeOnAdInterstitialAdEvent(1)"), Engine.calls().size()));
	}

	@Test
	public void arAsksCameraThenFillsMatrices() {
		Host host = start();
		assertEquals(1, host.mApp.isSupportAR());
		Object ar = host.mApp.createAR();
		host.gl(() -> host.mApp.startAR(ar, 5, 1280, 720));
		ShadowActivity.PermissionsRequest request = shadowOf(host.mActivity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		// With the camera refused, updateAR returns -1.
		host.mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(-1, host.mApp.updateAR(ar));
		shadowOf(host.mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		host.mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		host.frame();
		assertEquals(1, host.mApp.updateAR(ar));
		float[] proj = new float[16];
		// Projection expected: 60 degree field of view, aspect 1280/720, near 0.1 and far 100.
		android.opengl.Matrix.perspectiveM(proj, 0, 60, 1280f / 720f, 0.1f, 100f);
		assertArrayEquals(proj, host.mApp.getProjMatrix(ar), 1e-6f);
		assertEquals(1f, host.mApp.getViewMatrix(ar)[15], 0f);
		assertArrayEquals(JNIAR.QUAD_TEXCOORDS, host.mApp.getTexCoord(ar), 0f);
	}

	@Test
	public void remotePushTokenFollowsRegistration() {
		start();
		assertEquals("", RemotePushService.getRemoteToken());
		RemotePushService.registerRemote("player-1");
		Host.idle();
		String token = RemotePushService.getRemoteToken();
		// After registration the token is 32 lowercase hex digits.
		assertTrue(token.matches("[0-9a-f]{32}"));
		RemotePushService.registerRemote("player-1");
		Host.idle();
		// Registering the same account again keeps the same token.
		assertEquals(token, RemotePushService.getRemoteToken());
	}
}
