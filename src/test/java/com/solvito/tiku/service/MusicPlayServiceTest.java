/*
 * Drives MusicPlayService with play, pause, seek, stop and stop-service broadcasts. It checks the
 * shadow MediaPlayer's state and the answers the service broadcasts about play state, progress and
 * buffering. A create listener captures each player the service makes, so asserts can read its
 * position and state directly.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.tools.GlobalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 8: MusicPlayService, created by the host and driven by the broadcasts it registers. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String LOCAL = "/sdcard/tiku/lesson.mp3";
	private static final String STREAM = "http://localhost/tiku/lesson.mp3";
	private static final String SECURE_STREAM = "https://localhost/tiku/lesson.mp3";
	private Application app;
	private ServiceController<MusicPlayService> service;
	private MediaPlayer player;
	private ShadowMediaPlayer shadowPlayer;
	private final List<Intent> answers = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every path reports 60000 ms. The local file prepares with no delay, while both stream
		// addresses take 500 ms, which lets a test see PREPARING before STARTED.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 500));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE_STREAM), new ShadowMediaPlayer.MediaInfo(60000, 500));
		// Each new MediaPlayer overwrites these fields, so they always point at the most recently
		// created player.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			player = mp;
			shadowPlayer = shadow;
		});
		IntentFilter filter = new IntentFilter(GlobalConsts.ACTION_PLAY_STATE);
		filter.addAction(GlobalConsts.ACTION_UPDATE_PROGRESS);
		filter.addAction(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
		// A fresh service is created for every test. One test sets this to null after destroying
		// the service itself, so tearDown skips it.
		service = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent play(String path) {
		return new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, path);
	}

	private void seek(int millis) {
		send(new Intent(GlobalConsts.ACTION_SEEKTO).putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, millis));
	}

	/** The latest answer of this action, waiting up to 5 s for one. */
	private Intent answer(String action) throws InterruptedException {
		// 250 rounds with a 20 ms sleep make the 5 s. The search runs newest first, so an older
		// answer with the same action is never returned.
		for (int wait = 0; wait < 250; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = answers.size() - 1; i >= 0; i--) {
				if (action.equals(answers.get(i).getAction())) {
					return answers.get(i);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + action);
	}

	@Test
	public void playsALocalFileAndReportsItsProgress() throws Exception {
		send(play(LOCAL));
		// A local file starts while the play broadcast is being handled, with no prepare wait.
		assertEquals(State.STARTED, shadowPlayer.getState());
		Intent state = answer(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(GlobalConsts.STATE_PLAYING, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertEquals(60000, state.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));
		// Advancing the looper clock by 1.5 s gives the service time to send at least one progress
		// answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent progress = answer(GlobalConsts.ACTION_UPDATE_PROGRESS);
		assertTrue(progress.getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, -1) >= 0);
	}

	@Test
	public void streamStartsWhenPreparedAndSeeksOnlyWithinTheBufferedPart() throws Exception {
		// The https stream and then the http stream both stay PREPARING until 500 ms of looper
		// time pass. After that the player is started and reports the 60000 ms duration.
		send(play(SECURE_STREAM));
		assertEquals(State.PREPARING, shadowPlayer.getState());
		send(play(STREAM));
		assertEquals(State.PREPARING, shadowPlayer.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(State.STARTED, shadowPlayer.getState());
		assertEquals(60000, answer(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));

		// The buffering listener is read from the player's private field and called directly with
		// 50 percent. The service rebroadcasts that value as the secondary progress.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(player, 50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, answer(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED)
				.getIntExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, 0));
		// With 50 percent of 60000 ms buffered, about 30000 ms, a seek to 40000 is refused and a
		// seek to 20000 goes through.
		seek(40000);
		assertTrue(player.getCurrentPosition() < 40000);
		seek(20000);
		assertEquals(20000, player.getCurrentPosition());
	}

	@Test
	public void mediaFromTheAnalysisScreenStartsAtItsOffset() throws Exception {
		// A play from the analysis screen carries its own duration and start offset. The service
		// starts at the 10000 ms offset, and its play-state answer has no duration extra.
		send(play(LOCAL).putExtra(GlobalConsts.EXTRA_FROM_ANALY, true)
				.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, 30000).putExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 10000));
		Intent state = answer(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(GlobalConsts.STATE_PLAYING, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertFalse(state.hasExtra(GlobalConsts.EXTRA_PLAY_DURATION));
		assertEquals(10000, player.getCurrentPosition());
		assertEquals(State.STARTED, shadowPlayer.getState());
	}

	@Test
	public void pauseResumeSeekAndStop() {
		send(play(LOCAL));
		seek(20000);
		send(new Intent(GlobalConsts.ACTION_PAUSE));
		assertEquals(State.PAUSED, shadowPlayer.getState());
		// EXTRA_NEW_MEDIA false resumes the paused player at its 20000 ms position instead of
		// loading the file again.
		send(play(LOCAL).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertEquals(State.STARTED, shadowPlayer.getState());
		assertEquals(20000, player.getCurrentPosition());

		send(new Intent(GlobalConsts.ACTION_PAUSE));
		// Seeking while paused also restarts play at the new position.
		seek(30000);
		assertEquals(State.STARTED, shadowPlayer.getState());
		assertEquals(30000, player.getCurrentPosition());
		// -1 is below zero and 60000 equals the full duration, so both seeks are ignored and the
		// position stays at 30000.
		seek(-1);
		seek(60000);
		assertEquals(30000, player.getCurrentPosition());

		send(new Intent(GlobalConsts.ACTION_STOP));
		assertEquals(State.STOPPED, shadowPlayer.getState());
		// After a stop, resuming prepares the player again and starts from 0.
		send(play(LOCAL).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertEquals(State.STARTED, shadowPlayer.getState());
		assertEquals(0, player.getCurrentPosition());
	}

	@Test
	public void completionOrErrorEndsPlayAndStopServiceStopsIt() throws Exception {
		send(play(LOCAL));
		// 61 s of looper time runs past the 60 s clip, so completion reports STATE_OVER. Invoking
		// the error listener below gives the same answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
		assertEquals(GlobalConsts.STATE_OVER, answer(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		answers.clear();
		send(play(LOCAL));
		shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(GlobalConsts.STATE_OVER, answer(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));

		// The stop-service broadcast makes the service call stopSelf.
		send(new Intent(GlobalConsts.ACTION_STOP_SERVICE));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void destroyWhilePlayingEndsTheProgressWorker() throws Exception {
		send(play(LOCAL));
		// Waiting for a progress answer makes sure the progress worker is running before the
		// service is destroyed.
		answer(GlobalConsts.ACTION_UPDATE_PROGRESS);
		Thread worker = ReflectionHelpers.getField(service.get(), "workThread");
		service.destroy();
		service = null;
		// The worker thread, read from the private field workThread, must have ended by the time
		// destroy returns.
		assertFalse(worker.isAlive());
	}
}
