/*
 * Checks that JNIApp's file picking and photo taking start system activities with the expected
 * intents. After Robolectric delivers their results, each case should write an image and report it
 * as nativeOnFileOpened(path, length). jpeg builds solid-colour test images. MediaProvider maps a
 * media-store insert to the file named by its DATA value, so the test can write the crop output
 * itself. A refused camera permission must start nothing and report nothing.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.Robolectric;

public class PhotoTest extends AppTest {
	/**
	 * Fills a w by h ARGB bitmap with one opaque colour and returns it encoded as JPEG at quality
	 * 90.
	 */
	static byte[] jpeg(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void openFilePicksAndResizesToScreen() throws Exception {
		Host host = start();
		// Read-storage permission is granted first; the next activity for result is then expected
		// to be an ACTION_PICK.
		shadowOf(host.mActivity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		host.mApp.openFile();
		Host.idle();
		ShadowActivity.IntentForResult pick = shadowOf(host.mActivity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(host.mActivity.getCacheDir(), "picked.jpg");
		try(FileOutputStream out = new FileOutputStream(picked)) { out.write(jpeg(400, 200)); }
		// The picked file's URI comes back as the result. The app writes a resized copy to
		// mTempDir/openfile.jpg and reports it on the next frame with its path and byte length.
		shadowOf(host.mActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		File result = new File(host.mApp.mTempDir, "openfile.jpg");
		host.frame();
		assertTrue(called("nativeOnFileOpened(" + result.getAbsolutePath() + ", " + result.length() + ")"));
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the size is decoded. The scale 1280 / 400 = 3.2 gives a
		// height of 200 × 3.2 = 640, which fits under 720.
		BitmapFactory.decodeFile(result.getAbsolutePath(), opt);
		// 400x200 fitted into the 1280x720 screen keeps its aspect
		assertEquals(1280, opt.outWidth);
		assertEquals(640, opt.outHeight);
	}

	/** The device's media store, as it answers an app of this target: a row inserted with a path is that file. */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores the target URI and returns a file URI for the DATA path; the remaining methods
		 * answer null or 0.
		 */
		public Uri insert(Uri uri, ContentValues values) { return Uri.fromFile(new File(values.getAsString(MediaStore.MediaColumns.DATA))); }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void pickedPhotoGoesThroughCrop() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Host host = start();
		shadowOf(host.mActivity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File target = new File(host.mApp.mTempDir, "avatar.jpg");
		// With second argument 0 the first activity for result answers with a picked image. The
		// refused-camera test uses 1, which first asks for CAMERA.
		host.mApp.takePhoto(target.getAbsolutePath(), 0, 128, 128, 1);
		Host.idle();
		ShadowActivity.IntentForResult pick = shadowOf(host.mActivity).getNextStartedActivityForResult();
		Uri picked = Uri.fromFile(new File(host.mActivity.getCacheDir(), "picked.jpg"));
		shadowOf(host.mActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The crop intent carries the picked URI as data, outputX 128, and an EXTRA_OUTPUT file
		// that the test fills with a 128×128 JPEG. After the result, the target holds data, the
		// output file is deleted, and the engine hears the target's path and length.
		ShadowActivity.IntentForResult crop = shadowOf(host.mActivity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		assertEquals(128, crop.intent.getIntExtra("outputX", 0));
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try(FileOutputStream out = new FileOutputStream(output.getPath())) { out.write(jpeg(128, 128)); }
		shadowOf(host.mActivity).receiveResult(crop.intent, Activity.RESULT_OK, null);
		host.frame();
		assertTrue(target.length() > 0);
		assertFalse(new File(output.getPath()).exists());
		assertTrue(called("nativeOnFileOpened(" + target.getAbsolutePath() + ", " + target.length() + ")"));
	}

	@Test
	public void refusedCameraStartsNothing() throws Exception {
		Host host = start();
		host.mApp.takePhoto(new File(host.mApp.mTempDir, "p.jpg").getAbsolutePath(), 1, 64, 64, 0);
		Host.idle();
		ShadowActivity.PermissionsRequest request = shadowOf(host.mActivity).getLastRequestedPermission();
		// Discards any activity started before the permission answer, so the assertNull below sees
		// only activities started after it.
		shadowOf(host.mActivity).getNextStartedActivityForResult();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		// The first result, which answers CAMERA, is denied, and that alone stops the photo from
		// starting.
		host.mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		Host.idle();
		assertNull(shadowOf(host.mActivity).getNextStartedActivityForResult());
		host.frame();
		assertFalse(called("nativeOnFileOpened"));
	}
}
