/*
 * Plays one audio source at a time with a single MediaPlayer, driven by broadcasts for play,
 * pause, stop, seek and shutdown. A PLAY broadcast sets the path and the analysis-mode values
 * before play() loads them; streamed sources finish starting in onPrepared, local ones start at
 * once. A worker thread broadcasts the position once a second while playing and otherwise waits on
 * its own monitor. play(), onPrepared, seekTo and onDestroy each notify it after changing the
 * shared flags. Buffering percent, duration and start offset are kept in fields that seekTo reads
 * to bound where a seek may land.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.tools.GlobalConsts;

public class MusicPlayService extends Service {

	private MediaPlayer player;
	private boolean isPause;
	private boolean isLooper;
	private boolean needUpdate;
	private Thread workThread;
	/**
	 * Last buffering percent reported by the player, 0 to 100, reset to 0 on each new load.
	 */
	private int currentPercent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	/**
	 * Start offset in milliseconds for media opened from the analysis screen; onPrepared seeks
	 * here first.
	 */
	private int startMills = 0 ;
	
	private InnerReceiver receiver;
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		// A finished track is reported as playState STATE_OVER.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent broadcast = new Intent("com.solvito.KSBkuaijizc.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", GlobalConsts.STATE_OVER);
				sendBroadcast(broadcast);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener, so an error also
				// ends as STATE_OVER.
				return false;
			}

		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				
				// In analysis mode the duration comes from the PLAY intent and playback begins at
				// startMills; otherwise the player's duration is stored and broadcast with the
				// state.
				if(isFromAnaly)
				{
					player.seekTo(startMills);
				}
				else
				{
					totalDuration = player.getDuration();
				}
				
				player.start();
				// The worker waits on its own thread object, so the notify must hold that same
				// lock.
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Intent broadcast = new Intent("com.solvito.KSBkuaijizc.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", GlobalConsts.STATE_PLAYING);
				if(!isFromAnaly)
				{
					broadcast.putExtra("playduration", totalDuration);
				}
				sendBroadcast(broadcast);

			}

		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for seekTo, which allows seeks only inside the buffered share of the
				// media.
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.KSBkuaijizc.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress",
						percent);
				sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;

		workThread = new Thread() {

			@Override
			public void run() {

				while (isLooper) {

					// Runs only while playing and updates are on; a pause or the end of the track
					// drops out to the wait below.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.KSBkuaijizc.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra(
								"currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Sleeps until play, seek, prepare or destroy notifies this thread
					synchronized (this) {
						// Inside run, this is the thread object itself, so every notify site must
						// lock workThread to reach this wait. Checked again under the lock, so a
						// notify sent before this thread got here is not lost.
						try {
							if (isLooper && !(needUpdate && player.isPlaying())) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			}
		};
		
		workThread.start();
		
		receiver = new InnerReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.KSBkuaijizc.tiku.action.PAUSE");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.action.STOP");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.action.PLAY");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.action.SEEKTO");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.action.ACTIVITY_STOP");
		
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// All three flags are cleared before the notify, so the worker's loop test and its wait
		// check both fail and run() returns.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Ends the worker's sleep and waits for it to finish, so it never reads the released player.
		workThread.interrupt();
		try {
			workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Released only after join, so the worker has stopped touching the player.
		player.release();

		unregisterReceiver(receiver);
		
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.KSBkuaijizc.tiku.action.PLAY".equals(action)) {
				
				// A missing extra counts as new media; false with a paused player resumes where it
				// stopped.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if(newMedia)
				{
					player.reset();
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					
					// Outside analysis mode totalDuration and startMills keep their old values
					// until onPrepared sets the duration.
					if(isFromAnaly)
					{
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}

				play(newMedia);
			}

			else if ("com.solvito.KSBkuaijizc.tiku.action.PAUSE".equals(action)) {

				pause();
			} else if ("com.solvito.KSBkuaijizc.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.KSBkuaijizc.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.KSBkuaijizc.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				needUpdate = false;
				stopSelf();
			}

		}
	}

	public void play(boolean newMedia) {

		// Resume needs both a pause and no new media; every other case reloads currentPath from
		// the start.
		if (isPause && !newMedia) {
			player.start();
		} else {
			try {
				player.reset();
				// An empty path returns from play() entirely, so isPause stays as it was and the
				// worker is not notified.
				if(currentPath.equals("")) return;
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Sources with an http or https scheme prepare asynchronously and start in
				// onPrepared; anything else is prepared and started here.
				if(currentPath.contains("http:") || currentPath.contains("https:"))
				{
					player.prepareAsync();
				}
				else
				{
					player.prepare();
					player.start();
				}
				
			} catch (Exception e) {
				// A load failure ends play with state 4, as a player error does. isPause is still
				// cleared and the worker woken.
				e.printStackTrace();
				Intent broadcast = new Intent("com.solvito.KSBkuaijizc.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", GlobalConsts.STATE_OVER);
				sendBroadcast(broadcast);
			}
		}
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		// isPause is set only if something was playing, so a PAUSE while stopped leaves a later
		// PLAY reloading.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		// Clearing isPause means the next PLAY reloads from currentPath instead of resuming.
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		
		// Seeking is limited to the buffered part for streamed media
		int bufferedEnd = totalDuration * currentPercent / 100;
		// Example: totalDuration 200000 ms at 50% buffered gives bufferedEnd 100000, so a seek to
		// 150000 is ignored. The product fits in an int for durations up to about 21474836 ms.
		int mediaEnd = totalDuration;
		if(isFromAnaly)
		{
			// For media from the analysis screen the range also covers startMills: 60000 + 30000
			// at 50% gives bufferedEnd 45000 and mediaEnd 90000.
			bufferedEnd = (totalDuration + startMills) * currentPercent / 100;
			mediaEnd = totalDuration + startMills;
		}
		
		if(!currentPath.contains("http"))
		{
			// Paths without http count as fully available: for local media any time from 0 up to
			// mediaEnd is allowed.
			bufferedEnd = mediaEnd;
		}
		if (time >= 0 && time < mediaEnd &&  time < bufferedEnd) {
			player.seekTo(time);
			// A seek while paused also resumes playback and wakes the worker to send progress
			// again.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
