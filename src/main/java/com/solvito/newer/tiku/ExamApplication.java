package com.solvito.newer.tiku;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.solvito.tiku.alarm.AlarmReceiver;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: keeps the instance, the alarm lists and the user's state, and sets going the
 * once-a-second broadcast to AlarmReceiver and the two services.
 */
public class ExamApplication extends Application {
	private static ExamApplication instance;
	private static TimerAlarm tAlarm;
	public static List<TimerAlarm> listAlarm = new ArrayList<TimerAlarm>();
	public static List<TimerAlarm> listLaterAlarm = new ArrayList<TimerAlarm>();
	public static MediaPlayer mediaPlayer;
	public static Vibrator mVibrator;
	public static boolean UserInPlay = false;
	public static boolean IsInMokaoConutDown = false;
	public static boolean IsInMoKaoPaper = false;
	public static boolean HadEntry = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// AlarmReceiver matches hour:minute:second and the mock exam's exact second, so it runs every second.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000, sender);
		startService(new Intent(this, LiveDownloadService.class));
		startService(new Intent(this, MusicPlayService.class));
	}

	public static ExamApplication getInstance() {
		return instance;
	}

	public static void settAlarm(TimerAlarm alarm) {
		tAlarm = alarm;
	}

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	public static int getSubjectID() {
		return getPreferences().getInt("SubjectID", 0);
	}

	/** Hours between two Test God reminders, "0" when off. */
	public static String getFrequency(int subjectID) {
		return getPreferences().getString("Frequency" + subjectID, "0");
	}

	public static void setFrequency(int subjectID, String frequency) {
		getPreferences().edit().putString("Frequency" + subjectID, frequency).commit();
	}

	/** Epoch milliseconds of the subject's last bless, "0" when never. */
	public static String getLastBlessTime(int subjectID) {
		return getPreferences().getString("LastBlessTime" + subjectID, "0");
	}

	public static void setLastBlessTime(int subjectID, String time) {
		getPreferences().edit().putString("LastBlessTime" + subjectID, time).commit();
	}
}
