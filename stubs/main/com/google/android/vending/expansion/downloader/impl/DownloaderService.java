package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for Google Play's expansion-file downloader library and the licence server it asks
 * (neither is served by a registry). Each start sets the retry alarm for the subclass's alarm
 * receiver, then asks the licence server, which here always refuses: nothing is downloaded and
 * the service stops itself.
 */
public abstract class DownloaderService extends Service {
	private static final String TAG = "LVLDL";
	private static final long RETRY_DELAY_MS = 60 * 1000;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent alarm = new Intent().setClassName(getPackageName(), getAlarmReceiverClassName());
		PendingIntent retry = PendingIntent.getBroadcast(this, 0, alarm,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, retry);

		if(!isLicensed(getPublicKey(), getSALT())) {
			Log.w(TAG, "License check refused: not licensed, nothing is downloaded");
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/** The licence-server stand-in: it refuses every key and salt. */
	private static boolean isLicensed(String publicKey, byte[] salt) {
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
