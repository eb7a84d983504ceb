// Stand-in for Tencent push's XGPushManager (not served here): registering records the account
// and gives this install a token, kept in the app's preferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
	public static void registerPush(Context context, String account) {
		SharedPreferences prefs = XGPushConfig.prefs(context);
		SharedPreferences.Editor edit = prefs.edit().putString("account", account);
		if(prefs.getString("token", null) == null) {
			edit.putString("token", UUID.randomUUID().toString().replace("-", ""));
		}
		edit.commit();
	}
}
