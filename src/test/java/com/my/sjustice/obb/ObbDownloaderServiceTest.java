/*
 * Drives ObbDownloaderService through Robolectric. One start must schedule a retry alarm aimed at
 * ObbAlarmReceiver and stop the service, and the receiver must start the service again.
 */
package com.my.sjustice.obb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderServiceTest {

	@Test
	public void startSetsTheRetryAlarmThenStopsUnlicensed() {
		ObbDownloaderService service = Robolectric.buildService(ObbDownloaderService.class).create().startCommand(0, 1).get();
		AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		// Unwraps the alarm's PendingIntent to the broadcast intent it carries, whose component
		// names the receiver.
		Intent retry = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(ObbAlarmReceiver.class.getName(), retry.getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void alarmStartsTheServiceAgain() {
		Application app = RuntimeEnvironment.getApplication();
		// An empty intent suffices; the receiver ignores it.
		new ObbAlarmReceiver().onReceive(app, new Intent());
		assertEquals(ObbDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
