/*
 * Wraps the Xinge push SDK in static calls whose registration and token lookups depend on the
 * Activity stored by setMainActivity.
 */
package com.norterel.android.push.xinge;

import android.app.Activity;
import android.content.Context;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

public class RemotePushService
{
	static {
		// Loaded once, when the class is first initialized.
		System.loadLibrary("xinge");
	}

	private static Activity mMainActivity = null;

	// 设置主Activity
	public static void setMainActivity(Activity activity) {
		mMainActivity = activity;
	}

	// 注册推送服务
	public static void registerRemote(final String account) {
		if (mMainActivity != null) {
			// Registration is posted to the UI thread, so it runs asynchronously after this method
			// returns.
			mMainActivity.runOnUiThread(new Runnable() {
				public void run() {
					Context context = mMainActivity.getApplicationContext();
					XGPushManager.registerPush(context, account);
				}
			});
		}
	}

	// 获取推送TOKEN
	public static String getRemoteToken() {
		// Stays empty when no main Activity has been set.
		String token = "";
		if (mMainActivity != null) {
			Context context = mMainActivity.getApplicationContext();
			token = XGPushConfig.getToken(context);
		}

		return token;
	}
}
