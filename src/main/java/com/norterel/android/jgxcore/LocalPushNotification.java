package com.norterel.android.jgxcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications: one alarm per todokey, delivered to AlarmReceiver. The keys are kept so
 * that cancelAllLocal finds them after a restart.
 */
public class LocalPushNotification {
	private Activity mActivity = null;
	private SharedPreferences mKeys = null;

	public LocalPushNotification(Activity activity) {
		mActivity = activity;
		mKeys = activity.getSharedPreferences("LocalPushNotification", Context.MODE_PRIVATE);
	}

	/**
	 * The key is the intent's data, so a new schedule under a key replaces the old alarm.
	 */
	private PendingIntent pending(String todokey, String task, String description, String userdata) {
		Intent intent = new Intent(mActivity, AlarmReceiver.class);
		// Intent matching compares the data but not the extras, so the same key always resolves to
		// the same PendingIntent. Because of this, scheduling that key again replaces its alarm
		// instead of adding a second one.
		intent.setData(Uri.fromParts("todo", todokey, null));
		intent.putExtra(AlarmReceiver.TODOKEY, todokey);
		intent.putExtra(AlarmReceiver.TASK, task);
		intent.putExtra(AlarmReceiver.DESCRIPTION, description);
		intent.putExtra(AlarmReceiver.USERDATA, userdata);
		// FLAG_UPDATE_CURRENT swaps in the new extras when a key is scheduled again; request code
		// 0 is shared, so only the data keeps keys apart.
		return PendingIntent.getBroadcast(mActivity, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void schedule(long when, String todokey, String task, String description, String userdata) {
		AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, when, pending(todokey, task, description, userdata));
		keepKey(todokey, true);
	}

	private void keepKey(String todokey, boolean keep) {
		// The returned set must not be changed in place, so a copy is edited and written back.
		Set<String> keys = new HashSet<String>(mKeys.getStringSet("keys", new HashSet<String>()));
		if(keep) { keys.add(todokey); } else { keys.remove(todokey); }
		// commit() writes synchronously, so the key set is saved before an alarm can fire or the
		// process can end.
		mKeys.edit().putStringSet("keys", keys).commit();
	}

	/**
	 * month is 1-12.
	 */
	public void scheduleLocal(int year, int month, int day, int hour, int minute, int second,
			String todokey, String task, String description, String userdata) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds and every other field, so the time is exact; month 1
		// becomes Calendar's 0.
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		schedule(c.getTimeInMillis(), todokey, task, description, userdata);
	}

	public void scheduleLocal(int seconds, String todokey, String task, String description, String userdata) {
		// The 1000L makes the product a long; seconds * 1000 as an int would overflow above about
		// 2147483 seconds.
		schedule(System.currentTimeMillis() + seconds * 1000L, todokey, task, description, userdata);
	}

	public void cancelLocal(String todokey) {
		AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		// Null extras still match the scheduled intent by its data, which is enough to cancel it.
		PendingIntent pi = pending(todokey, null, null, null);
		am.cancel(pi);
		pi.cancel();
		keepKey(todokey, false);
	}

	public void cancelAllLocal() {
		// Iterates a copy, because each cancelLocal rewrites the stored set.
		for(String key : new HashSet<String>(mKeys.getStringSet("keys", new HashSet<String>()))) {
			cancelLocal(key);
		}
	}
}
