package com.norterel.android.jgxcore;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * An id for this device: generated once and kept in the app's preferences.
 */
public class OpenUDID {
	private static String mOpenUDID = null;

	public static synchronized void syncContext(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		mOpenUDID = prefs.getString("openudid", null);
		if(mOpenUDID == null) {
			mOpenUDID = generateOpenUDID();
			prefs.edit().putString("openudid", mOpenUDID).commit();
		}
	}

	/**
	 * The id kept for this device, or empty before syncContext.
	 */
	public static synchronized String getOpenUDIDInContext() {
		return mOpenUDID == null ? "" : mOpenUDID;
	}

	/**
	 * A new random 64-bit id as 16 hex digits.
	 */
	public static String generateOpenUDID() {
		return String.format("%016x", new SecureRandom().nextLong());
	}
}
