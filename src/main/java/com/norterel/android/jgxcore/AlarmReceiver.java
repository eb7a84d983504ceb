/*
 * Posts a notification for each alarm broadcast that arrives while mAppRunning is false, titled
 * and described from the intent's extras. Tapping the notification launches the app's launch
 * activity. When mAppRunning is set, the broadcast is dropped.
 */
package com.norterel.android.jgxcore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives LocalPushNotification's alarms and posts the notification while the app is not
 * running; tapping it opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {
	public static final String TODOKEY = "todokey", TASK = "task", DESCRIPTION = "description", USERDATA = "userdata";
	public static boolean mAppRunning = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(mAppRunning) { return; }
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent pi = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification n = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setContentTitle(intent.getStringExtra(TASK))
				.setContentText(intent.getStringExtra(DESCRIPTION))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(String.valueOf(intent.getStringExtra(TODOKEY)).hashCode(), n);
	}
}
