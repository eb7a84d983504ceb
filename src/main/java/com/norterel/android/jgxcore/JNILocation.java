/*
 * Gives the engine the device's position and a reverse-geocoded country, city and address. start()
 * first makes sure the fine-location permission is granted; if it is not, it asks, and the answer
 * returns through onRequestPermissionsResult, which calls start() again or reports a refusal. Each
 * fix stores its coordinates at once, then a new thread geocodes it and afterwards reports
 * LOCATION_FIX, so the address the engine reads belongs to that fix. The getters read volatile
 * fields that other threads write.
 */
package com.norterel.android.jgxcore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * The device's position for the engine: LocationManager fixes, geocoded off the UI thread.
 */
public class JNILocation implements LocationListener {
	// status the engine reads through onLocationEvent: 1 a fix, 2 permission refused, 3 failure
	public static final int LOCATION_FIX = 1, LOCATION_REFUSED = 2, LOCATION_FAILED = 3;
	/**
	 * Request code for the permission dialog; onRequestPermissionsResult ignores answers that
	 * carry any other code.
	 */
	private final int LOCATION_PERMISSION = 8;

	private JNIApp mMainApp = null;
	private LocationManager mLocationManager = null;
	Geocoder mGeocoder = null;
	/**
	 * Volatile because the listener and the geocoding threads write these fields while the engine
	 * reads them through the getters.
	 */
	private volatile double mLatitude = 0, mLongitude = 0, mAltitude = 0;
	private volatile String mCountry = "", mCity = "", mAddress = "";

	public JNILocation(JNIApp app) {
		mMainApp = app;
		mGeocoder = new Geocoder(app.mMainActivity);
	}

	public void start() {
		if(ContextCompat.checkSelfPermission(mMainApp.mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(mMainApp.mMainActivity,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
			// Returns without registering; the permission answer calls start() again.
			return;
		}
		try {
			mLocationManager = (LocationManager) mMainApp.mMainActivity.getSystemService(Context.LOCATION_SERVICE);
			String provider = mLocationManager.getBestProvider(new Criteria(), true);
			// Asks for updates at most once every 1000 ms, with no minimum distance between fixes.
			mLocationManager.requestLocationUpdates(provider, 1000, 0, this);
		} catch(Exception e) {
			mLocationManager = null;
			// Any failure to register leaves no manager, so a later stop() does nothing.
			mMainApp.onLocationEvent(LOCATION_FAILED);
		}
	}

	public void stop() {
		if(mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager = null;
		}
	}

	public double getLatitude() { return mLatitude; }
	public double getLongitude() { return mLongitude; }
	public double getAltitude() { return mAltitude; }
	public String getCountry() { return mCountry; }
	public String getCity() { return mCity; }
	public String getAddress() { return mAddress; }

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		if(requestCode != LOCATION_PERMISSION) { return; }
		// An empty results array, such as after an interrupted dialog, counts as a refusal.
		if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			start();
		} else {
			mMainApp.onLocationEvent(LOCATION_REFUSED);
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		// The coordinates are set before geocoding, so they stay current even if the lookup below
		// fails.
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mAltitude = location.getAltitude();
		// Geocoder can block on the network, so each fix is looked up on its own thread rather
		// than the thread that delivered it.
		new Thread(new Runnable() {
			public void run() {
				try {
					List<Address> list = mGeocoder.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
					if(list != null && !list.isEmpty()) {
						Address a = list.get(0);
						mCountry = a.getCountryName() == null ? "" : a.getCountryName();
						mCity = a.getLocality() == null ? "" : a.getLocality();
						// getMaxAddressLineIndex is -1 when the address has no lines, which leaves
						// the address empty.
						mAddress = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
					} else {
						// When no address is found, all three fields are cleared so they never
						// describe an earlier fix.
						mCountry = mCity = mAddress = "";
					}
					mMainApp.onLocationEvent(LOCATION_FIX);
				} catch(Exception e) {
					mMainApp.onLocationEvent(LOCATION_FAILED);
				}
			}
		}).start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onProviderDisabled(String provider) {}
}
