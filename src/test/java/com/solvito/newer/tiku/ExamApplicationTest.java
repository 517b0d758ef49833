/*
 * Checks under Robolectric that starting the application records it as the instance, fetches the
 * vibrator and schedules a broadcast to AlarmReceiver repeating every 1000 ms. It also checks that
 * LiveDownloadService and then MusicPlayService are started, in that order.
 */
package com.solvito.newer.tiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;


import com.solvito.tiku.alarm.AlarmReceiver;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The start: the host creates ExamApplication from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ExamApplicationTest {

	@Test
	public void startSchedulesTheReceiverEverySecondAndStartsBothServices() {
		// Robolectric has already run onCreate before the test body, so the test only inspects
		// what onCreate left behind.
		ExamApplication app = (ExamApplication) RuntimeEnvironment.getApplication();
		assertSame(app, ExamApplication.getInstance());
		assertNotNull(ExamApplication.mVibrator);

		// The shadow alarm manager exposes the alarm set in onCreate, and its PendingIntent's
		// saved intent names the receiver class.
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(1000, alarm.getIntervalMs());
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
		// getNextStartedService returns started services one at a time in start order, so these
		// two asserts also fix LiveDownloadService as the first to start.
		assertEquals(LiveDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(MusicPlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
