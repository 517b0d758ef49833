/*
 * Drives AlarmReceiver by handing it the same intent the application scheduled, then checks its
 * effects through Robolectric shadows. It looks at notification ids 1 (study alarm), 2 (live
 * lesson) and 3 (Test God reminder), the media player and vibrator, started activities and sent
 * broadcasts. Each test seeds static state in ExamApplication and in PreUserManger under subject
 * "0", the default of getSubjectID. It then waits for a fresh second so the receiver's
 * second-level time matches hit.
 */
package com.solvito.tiku.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.MoKaoInfo;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Jobs 2 to 7: AlarmReceiver run by the once-a-second broadcast that the app schedules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private ExamApplication app;
	private NotificationManager manager;
	private ShadowNotificationManager notifications;
	/** The broadcast that the app schedules every second. */
	private Intent scheduled;

	/**
	 * The static alarm lists, mediaPlayer, the receiver's static notification manager and the
	 * PreUserManger entries all outlive a single test, so each is reset here. HadEntry starts true
	 * so mock-exam checks run unless a test turns it off.
	 */
	@Before
	public void setUp() {
		app = (ExamApplication) RuntimeEnvironment.getApplication();
		scheduled = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation).getSavedIntent();
		AlarmReceiver.mNotificationManager = null;
		ExamApplication.listAlarm.clear();
		ExamApplication.listLaterAlarm.clear();
		ExamApplication.mediaPlayer = null;
		ExamApplication.HadEntry = true;
		PreUserManger.getPreUserManger().setMoKaoInfo("0", null);
		PreUserManger.getPreUserManger().setLivePlayInfo("0", null);
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
		// Registers the raw alarm sound with the shadow media player as a 1000 ms clip with no
		// prepare delay, so the receiver can create and start a player for it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.wantiku1), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Fakes the running-task list so the top activity belongs either to this app's package or to
	 * another one, which is what the receiver uses to tell foreground from background.
	 */
	private void setFront(boolean front) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(front ? app.getPackageName() : "com.example.other", "Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Waits for the start of a fresh second, so that the run below stays inside it. */
	private static void freshSecond() throws InterruptedException {
		// For example, at 12:00:00.300 it sleeps 720 ms and wakes at 12:00:01.020. The extra 20 ms
		// puts the test safely past the second's boundary.
		Thread.sleep(1020 - System.currentTimeMillis() % 1000);
	}

	/**
	 * Because TimerAlarm equality uses only hour, minute and second, this alarm equals any probe
	 * the receiver builds in the same second. state chooses sound (true) or vibration (false).
	 */
	private static TimerAlarm now(boolean state) {
		Calendar calendar = Calendar.getInstance();
		TimerAlarm alarm = new TimerAlarm();
		alarm.Hour = calendar.get(Calendar.HOUR_OF_DAY);
		alarm.Minute = calendar.get(Calendar.MINUTE);
		alarm.Seconds = calendar.get(Calendar.SECOND);
		alarm.isAlarm = true;
		alarm.state = state;
		return alarm;
	}

	/** Sends the receiver the broadcast that the app schedules, and lets its handler run. */
	private void tick() {
		new AlarmReceiver().onReceive(app, scheduled);
		// Idling the main looper runs anything the receiver posted to a handler before the asserts
		// look.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the alarm screen as the alarm asked, and the user closes it. */
	private static void closeAlarmScreen(Intent opened) {
		// setup runs create, start and resume. finish then makes isFinishing true, so
		// AlarmWelecome.onDestroy stops the player and cancels vibration.
		ActivityController<AlarmWelecome> screen = Robolectric.buildActivity(AlarmWelecome.class, opened).setup();
		screen.get().finish();
		screen.pause().stop().destroy();
	}

	@Test
	public void alarmInFrontOnlyNotifies() throws Exception {
		// In the foreground the receiver only posts notification 1, whose tap opens AlarmWelecome.
		// No sound plays and no activity is started.
		setFront(true);
		freshSecond();
		ExamApplication.listAlarm.add(now(true));
		tick();
		Notification notification = notifications.getNotification(1);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("亲，再不学习就老了！", shadowOf(notification).getContentText());
		assertEquals(AlarmWelecome.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(ExamApplication.mediaPlayer);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alarmInBackgroundPlaysSoundUntilTheAlarmScreenCloses() throws Exception {
		setFront(false);
		freshSecond();
		TimerAlarm alarm = now(true);
		ExamApplication.listAlarm.add(alarm);
		// A snoozed alarm at the same second is queued too. The assert below shows the receiver
		// removes it from listLaterAlarm after firing.
		ExamApplication.listLaterAlarm.add(now(false));
		tick();
		MediaPlayer player = ExamApplication.mediaPlayer;
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		assertNotNull(notifications.getNotification(1));
		// In the background the receiver starts AlarmWelecome directly and passes the alarm's
		// hour, minute and state as extras.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmWelecome.class.getName(), opened.getComponent().getClassName());
		assertEquals(alarm.Hour, opened.getIntExtra("Hour", -1));
		assertEquals(alarm.Minute, opened.getIntExtra("Minute", -1));
		assertTrue(opened.getBooleanExtra("State", false));

		closeAlarmScreen(opened);
		// END is the shadow state after release, which shows onDestroy ran stop and release before
		// clearing the shared field.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(ExamApplication.mediaPlayer);
	}

	@Test
	public void alarmInBackgroundWithStateFalseVibratesUntilTheAlarmScreenCloses() throws Exception {
		// With no task of the app in the list, it counts as background.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		freshSecond();
		ExamApplication.listAlarm.add(now(false));
		tick();
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(vibrator.isVibrating());
		// The vibration pattern holds six timings and repeats from index 0, so it loops until the
		// alarm screen cancels it.
		assertEquals(6, vibrator.getPattern().length);
		assertEquals(0, vibrator.getRepeat());
		assertNull(ExamApplication.mediaPlayer);

		closeAlarmScreen(shadowOf(app).getNextStartedActivity());
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void noAlarmAtThisSecondDoesNothing() throws Exception {
		setFront(false);
		freshSecond();
		TimerAlarm later = now(true);
		// Adding 30 seconds modulo 60, for example 45 becoming 15, puts the alarm half a minute
		// away. Neither list matches this second, so listLaterAlarm keeps its entry.
		later.Seconds = (later.Seconds + 30) % 60;
		ExamApplication.listAlarm.add(later);
		ExamApplication.listLaterAlarm.add(later);
		tick();
		assertTrue(notifications.getAllNotifications().isEmpty());
		assertNull(ExamApplication.mediaPlayer);
		assertEquals(1, ExamApplication.listLaterAlarm.size());
	}

	@Test
	public void snoozedAlarmFiresOnceAndIsRemoved() throws Exception {
		setFront(true);
		freshSecond();
		ExamApplication.listLaterAlarm.add(now(true));
		tick();
		assertNotNull(notifications.getNotification(1));
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		// Clearing the notifications lets the second tick show that the removed snoozed alarm
		// cannot fire again within the same second.
		manager.cancelAll();
		tick();
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	/**
	 * Keeps, in send order, the application's broadcasts that have this action.
	 */
	private List<Intent> sent(String action) {
		List<Intent> sent = new java.util.ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	@Test
	public void mockExamStartIsBroadcastOnlyWhenTheUserHasEntered() throws Exception {
		setFront(true);
		// An unrelated notification with id 7 is posted first. The final empty check shows that
		// the mock-exam path removes it together with everything else.
		Notification.Builder jpush = new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher);
		manager.notify(7, jpush.build());
		MoKaoInfo info = new MoKaoInfo();
		ExamApplication.HadEntry = false;
		freshSecond();
		// BeginDate is in epoch seconds, so matching the current second means dividing the clock
		// by 1000.
		info.BeginDate = System.currentTimeMillis() / 1000;
		PreUserManger.getPreUserManger().setMoKaoInfo("0", info);
		tick();
		// With HadEntry false no match broadcast is sent, even though the second matches.
		assertTrue(sent(GlobalConsts.ACTION_MoKao_Match).isEmpty());

		ExamApplication.HadEntry = true;
		freshSecond();
		info.BeginDate = System.currentTimeMillis() / 1000;
		tick();
		List<Intent> sent = sent(GlobalConsts.ACTION_MoKao_Match);
		assertEquals(1, sent.size());
		assertEquals(info.BeginDate, ((MoKaoInfo) sent.get(0).getSerializableExtra("MoKaoInfo")).BeginDate);
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void testGodReminderFiresOnceWhenItsFrequencyHasPassed() {
		setFront(true);
		// Frequency is hours as a decimal string. With "1.5", a bless 1 hour ago is not yet due,
		// but one 2 hours ago is.
		ExamApplication.setFrequency(0, "1.5");
		ExamApplication.setLastBlessTime(0, (System.currentTimeMillis() - 60 * 60 * 1000) + "");
		tick();
		assertNull(notifications.getNotification(3));
		assertEquals("1.5", ExamApplication.getFrequency(0));

		ExamApplication.setLastBlessTime(0, (System.currentTimeMillis() - 2 * 60 * 60 * 1000) + "");
		tick();
		Notification notification = notifications.getNotification(3);
		// After notifying, the receiver resets the frequency to "0", which turns the reminder off,
		// so it fires only once.
		assertEquals("0", ExamApplication.getFrequency(0));
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TestGodActivity.class.getName(), opened.getComponent().getClassName());

		long before = System.currentTimeMillis();
		// Opening TestGodActivity from the notification's intent stores a fresh bless time, no
		// earlier than the clock read just before.
		Robolectric.buildActivity(TestGodActivity.class, opened).setup();
		assertTrue(Long.parseLong(ExamApplication.getLastBlessTime(0)) >= before);
	}

	@Test
	public void liveStartNotifiesAndBroadcastsTheLesson() throws Exception {
		setFront(true);
		LivePlayInfo info = new LivePlayInfo();
		info.setShortSlogan("会计基础");
		freshSecond();
		// startTime is set to the current epoch second so the live check matches on this tick.
		info.setStartTime(System.currentTimeMillis() / 1000);
		PreUserManger.getPreUserManger().setLivePlayInfo("0", info);
		tick();
		Notification notification = notifications.getNotification(2);
		// The text is the lesson's short slogan followed by a fixed suffix. The same lesson
		// travels as "liveinfo" in the tap intent and as "LivePlayInfo" in the ACTION_LIVE
		// broadcast.
		assertEquals("会计基础直播马上开始~", shadowOf(notification).getContentText());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PlayerLiveActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("会计基础", ((LivePlayInfo) opened.getSerializableExtra("liveinfo")).getShortSlogan());
		List<Intent> sent = sent(GlobalConsts.ACTION_LIVE);
		assertEquals(1, sent.size());
		assertEquals("会计基础", ((LivePlayInfo) sent.get(0).getSerializableExtra("LivePlayInfo")).getShortSlogan());
	}
}
