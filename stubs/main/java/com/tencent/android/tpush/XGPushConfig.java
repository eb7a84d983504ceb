// Stand-in for Tencent push's XGPushConfig (not served here): the token that registering gave
// this install, empty before it.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("xgpush", Context.MODE_PRIVATE);
	}

	public static String getToken(Context context) {
		return prefs(context).getString("token", "");
	}
}
