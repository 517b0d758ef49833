/*
 * Runs on each alarm broadcast and turns the current time of day into a TimerAlarm key, which it
 * looks up in the app-wide regular and snoozed alarm lists. On a match it starts looping sound or
 * vibration if the app is in the background. It then queues a message to mHandler, which posts the
 * reminder notification and, in the background case, also opens AlarmWelecome. In the same call it
 * checks three other timed events: a mock exam starting this exact second, an elapsed "Test God"
 * reminder interval, and a live lesson starting this exact second. Each of these raises a
 * broadcast or notification.
 */
package com.solvito.tiku.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Set on every onReceive, so the handler's 0x111 case and the live setNotify, which read it,
	 * work only after onReceive has run.
	 */
	private Context context;
	private TimerAlarm tAlarm = null;
	/**
	 * Shared static manager, fetched lazily by whichever notify method runs first.
	 */
	public static NotificationManager mNotificationManager = null;//声名通知对象
	/**
	 * Message codes: 1 posts the notification only (app in foreground), 0 opens AlarmWelecome,
	 * posts the notification and clears the application's stored alarm, and 0x111 rebroadcasts
	 * live lesson info.
	 */
	private Handler mHandler = new Handler(){        

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
			case 1:
				setNotify(ExamApplication.getInstance(), (TimerAlarm)msg.obj);  
				break;
			case 0:
				Intent intent = new Intent(ExamApplication.getInstance(), AlarmWelecome.class);
				TimerAlarm tAlarm = (TimerAlarm)msg.obj;
				intent.putExtra("Hour", tAlarm.Hour);
				intent.putExtra("Minute", tAlarm.Minute);
				intent.putExtra("State", tAlarm.state);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ExamApplication.getInstance().startActivity(intent);	
				setNotify(ExamApplication.getInstance(), tAlarm);  
				ExamApplication.settAlarm(null);
				break;
			case 0x111:
				Intent liveIntent = new Intent();
				liveIntent.setAction(GlobalConsts.ACTION_LIVE);
				LivePlayInfo livePlayInfo = (LivePlayInfo)msg.obj;
				// 附加携带的信息
				Bundle bundle = new Bundle();  
				bundle.putSerializable("LivePlayInfo", livePlayInfo);  
				liveIntent.putExtras(bundle);  
				// Uses the stored context field rather than the application instance.
				context.sendBroadcast(liveIntent);
				break;
				
			}
		}
	};
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		int seconds =  Calendar.getInstance().get(Calendar.SECOND);
		// Whether this key matches a list entry depends on TimerAlarm's equals, which decides
		// which of the fields set here count.
		tAlarm = new TimerAlarm();
		tAlarm.Hour = hour;
		tAlarm.Minute = minute;
		tAlarm.Seconds = seconds;
		tAlarm.isAlarm = true;
		tAlarm.state = true;
		if(ExamApplication.listAlarm.contains(tAlarm)){
			if(ExamApplication.listLaterAlarm.contains(tAlarm)){
				// Drops a snoozed entry for the same time, so that it is not left pending after
				// the regular alarm has fired.
				ExamApplication.listLaterAlarm.remove(tAlarm);
			}
			TimerAlarm timerAlarm = ExamApplication.listAlarm.get(ExamApplication.listAlarm.indexOf(tAlarm));	
			// Sound or vibration starts only when the app is in the background. Both keep going
			// after onReceive returns, until the user closes AlarmWelecome.
			if (!isRunningForeground(context)) {
				if (timerAlarm.state) {
					// Any failure while creating or starting the player is swallowed, so the
					// notification step below still runs.
					try {
						ExamApplication.mediaPlayer = MediaPlayer.create(context, R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true); 
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {
					}
					
				} else {
					// 振动
					ExamApplication.mVibrator.vibrate(new long[] { 300, 200, 300, 200,200, 100 }, 0);
					
				}	
				
			}
			
			Message msg = new Message();
			// The foreground check runs again here and decides which handler case runs.
			if (isRunningForeground(context)) {
				msg.what = 1;
			}else {
				msg.what = 0;
			}
			msg.obj = timerAlarm;
			mHandler.sendMessage(msg);
		}else if(ExamApplication.listLaterAlarm.contains(tAlarm)){
			TimerAlarm timerAlarm = ExamApplication.listLaterAlarm.get(ExamApplication.listLaterAlarm.indexOf(tAlarm));
			
			if (!isRunningForeground(context)) {
				if (timerAlarm.state) {
					try {
						ExamApplication.mediaPlayer = MediaPlayer.create(context, R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true); 
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {
					}
					
				} else {
					// 振动
					ExamApplication.mVibrator.vibrate(new long[] { 300, 200, 300, 200,200, 100 }, 0);
					
				}	
				
			}
			
			Message msg = new Message();
			if (isRunningForeground(context)) {
				msg.what = 1;
			}else {
				msg.what = 0;
			}
			msg.obj = timerAlarm;
			mHandler.sendMessage(msg);
			// A snoozed alarm is removed once handled, so it fires only once.
			ExamApplication.listLaterAlarm.remove(tAlarm);
			}
		
		
		if(PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+"")!=null){
			Log.v("AlarmDount","BeginDate :: " + PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+"").BeginDate);
			Log.v("AlarmDount","currentTimeMillis :: " + System.currentTimeMillis()/1000);
			Log.v("AlarmDount","alarmDount :: " + (PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+"").BeginDate - System.currentTimeMillis()/1000));
		}
		
		// Exact equality with whole epoch seconds means the match broadcast is sent only if the
		// receiver runs within the exam's starting second; for example, BeginDate 1000 matches at
		// 1000.9 s but not at 1001.0 s.
		if(PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+"")!=null&&PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+"").BeginDate == System.currentTimeMillis()/1000){	
			if(isRunningForeground(context)){
				// The match is broadcast only when the user is not watching a live lesson, is not
				// in a countdown or an exam paper, and HadEntry is set.
				if(!ExamApplication.UserInPlay && !ExamApplication.IsInMokaoConutDown && !ExamApplication.IsInMoKaoPaper && ExamApplication.HadEntry){
					JPushInterface.clearAllNotifications(context);
					
						Intent intentExtraInfo = new Intent(GlobalConsts.ACTION_MoKao_Match);
					    Bundle bundle = new Bundle();
					    bundle.putSerializable("MoKaoInfo", PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID()+""));
					    intentExtraInfo.putExtras(bundle);
					    context.sendBroadcast(intentExtraInfo);
					 
				}
			}
			
		}

		// Test God reminder
		if (!ExamApplication.getFrequency(ExamApplication.getSubjectID()).equals("0")) {
			double dFrequency = Double.parseDouble(ExamApplication.getFrequency(ExamApplication.getSubjectID()));
			long lFrequency = Long.parseLong(ExamApplication.getLastBlessTime(ExamApplication.getSubjectID()));
			
			Log.v("Frequency","Frequency Diff :: " + (System.currentTimeMillis() - lFrequency));
			Log.v("Frequency","dFrequency * 60 * 60 * 1000 :: " + dFrequency*60*60*1000);
			
			// For example, frequency "1.5" gives 1.5 × 3,600,000 = 5,400,000 ms; if 6,000,000 ms
			// have passed, the reminder fires.
			if (System.currentTimeMillis() - lFrequency >= dFrequency * 60 * 60 * 1000) {
				// Resetting the frequency to "0" means the reminder fires once, then stays off
				// until the frequency is set again.
				ExamApplication.setFrequency(ExamApplication.getSubjectID() , "0");
				Log.v("Frequency","getFrequency-time :: " + ExamApplication.getFrequency(ExamApplication.getSubjectID()));
				setTestGodNotify(ExamApplication.getInstance());
			}
			
		}
		// Runs on every broadcast, whether or not an alarm matched.
		livePlay();
	}
	/**
	 * When the subject's live lesson starts this second (in whole epoch seconds, as the mock exam's
	 * BeginDate is compared), posts the live notification and hands the info to the handler's 0x111.
	 */
	private void livePlay() {
		LivePlayInfo livePlayInfo = PreUserManger.getPreUserManger().getLivePlayInfo(ExamApplication.getSubjectID()+"");
		if (livePlayInfo != null && livePlayInfo.getStartTime() == System.currentTimeMillis()/1000) {
			setNotify(ExamApplication.getInstance(), livePlayInfo);
			Message msg = new Message();
			msg.what = 0x111;
			msg.obj = livePlayInfo;
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * 判断当前应用程序处于前台还是后台
	 * @param context
	 * @return true:前台  false:后台
	 */
	private boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads the top activity of the top task; with no task in the list the app counts as
        // background. It counts as foreground only when that activity's package is this package.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        // Only the top activity of the top task is checked; an app in the foreground with a
        // different task on top counts as background.
        ComponentName cn = tasks.get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
            return true;
        }

        return false;
    }
	
	public void setTestGodNotify(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;     
	    if(mNotificationManager==null)
	    	 mNotificationManager = (NotificationManager) context.getSystemService(ns);//取得系统维护的通知

		CharSequence contentTitle = "拜考神时间到了！"; 
		CharSequence contentText = "考神庇佑，考试必过~";
		// CLEAR_TOP with NEW_TASK reuses an existing TestGodActivity in the task, finishing any
		// activities above it.
		Intent notificationIntent = new Intent(context, TestGodActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
			
	    Notification.Builder notification = new Notification.Builder(context);
	    notification.setTicker(contentTitle);
	    notification.setContentTitle(contentTitle);
	    notification.setContentText(contentText);
	    notification.setWhen(System.currentTimeMillis());
	    notification.setDefaults(Notification.DEFAULT_ALL);
	    notification.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
	    notification.setContentIntent(contentIntent);
	    
	    Notification build =  notification.getNotification();
	    
	    // AUTO_CANCEL removes the notification when it is tapped.
	    build.flags |= Notification.FLAG_AUTO_CANCEL;
	    // Uses ID 3 and, unlike the other two notify methods, does not cancel existing
	    // notifications, so it can sit alongside them.
	    mNotificationManager.notify(3, build); 
	}
	
	public void setNotify(Context context,TimerAlarm tAlarm){
		String ns = Context.NOTIFICATION_SERVICE;     
	    if(mNotificationManager==null)
	    	 mNotificationManager = (NotificationManager) context.getSystemService(ns);//取得系统维护的通知
	    // cancelAll clears every notification this app has posted, including the Test God one,
	    // before the alarm notification is posted.
	    mNotificationManager.cancelAll();

		CharSequence contentTitle = context.getResources().getString(R.string.app_name); 
		CharSequence contentText = "亲，再不学习就老了！";
		Intent notificationIntent = new Intent(context, AlarmWelecome.class);  
		notificationIntent.putExtra("Hour", tAlarm.Hour);
		notificationIntent.putExtra("Minute", tAlarm.Minute);
		notificationIntent.putExtra("State", tAlarm.state);
		notificationIntent.putExtra("isFromNotify", false);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so tapping the
		// notification carries the latest Hour, Minute and State.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
	    Notification.Builder notification = new Notification.Builder(context);
	    notification.setTicker(contentTitle);
	    notification.setContentTitle(contentTitle);
	    notification.setContentText(contentText);
	    notification.setWhen(System.currentTimeMillis());
	    notification.setDefaults(Notification.DEFAULT_ALL);
        notification.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);  
	    notification.setContentIntent(contentIntent);
	    
	    Notification build =  notification.getNotification();
	    
	    build.flags |= Notification.FLAG_AUTO_CANCEL;
	    // ID 1 is used for alarm reminders; posting again with the same ID replaces the previous
	    // one.
	    mNotificationManager.notify(1, build); 
	}
	  protected void setNotify(ExamApplication instance, LivePlayInfo livePlayInfo) {
		  String ns = Context.NOTIFICATION_SERVICE;     
			 // The manager and the resources below come from the stored context field, not from
			 // the instance parameter, so this method needs onReceive to have run first.
			 if(mNotificationManager==null)
			    	 mNotificationManager = (NotificationManager) context.getSystemService(ns);//取得系统维护的通知
			    mNotificationManager.cancelAll();

				CharSequence contentTitle = context.getResources().getString(R.string.app_name); 
				// The text is the lesson's short slogan followed by a fixed "starting soon"
				// phrase.
				CharSequence contentText = livePlayInfo.getShortSlogan()+"直播马上开始~";
				Intent notificationIntent = new Intent();
				notificationIntent.putExtra("liveinfo", livePlayInfo);
				notificationIntent.setClass(context, PlayerLiveActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// ID 2 keeps the live notification separate from alarm (1) and Test God (3)
				// notifications, although the cancelAll above clears them.
				int notifyId = 2;
					
			    Notification.Builder notification = new Notification.Builder(context);
			    notification.setTicker(contentTitle);
			    notification.setContentTitle(contentTitle);
			    notification.setContentText(contentText);
			    notification.setWhen(System.currentTimeMillis());
			    notification.setDefaults(Notification.DEFAULT_ALL);
		        notification.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);  
			    notification.setContentIntent(contentIntent);
			    
			    Notification build =  notification.getNotification();
			    
			    build.flags |= Notification.FLAG_AUTO_CANCEL;
			    mNotificationManager.notify(notifyId, build); 
	}

}
