/*
 * Exercises LiveDownloadService only through broadcasts: add, stop, begin, delete and a list
 * request, each carrying vodIds. Downloads are read from a temporary folder that the
 * gensee.vod.site system property names. The service answers with ACTION_LIVE_NOTIFYLIST
 * broadcasts that carry a serialized list of VodDownEntity, collected in lists. The database rows
 * show the status and local path the service stored.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Job 9: LiveDownloadService, created by the host and driven by the broadcasts it registers, with
 * the Gensee stand-in downloading from a folder of recordings that the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	private Application app;
	private DatabaseUtil database;
	private ServiceController<LiveDownloadService> service;
	private final List<Intent> lists = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Set before any service is created. One test clears it later to trigger the refusal for
		// an empty download address.
		System.setProperty("gensee.vod.site", site.getRoot().getPath());
		database = new DatabaseUtil(app);
		// Registered on the application, so every list broadcast the service sends is appended to
		// lists in arrival order.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lists.add(intent);
			}
		}, new IntentFilter(GlobalConsts.ACTION_LIVE_NOTIFYLIST));
	}

	@After
	public void tearDown() {
		// Every test assigns service before it ends, so tearDown destroys the latest one without a
		// null check.
		service.destroy();
	}

	/** A recording on the site and the lesson's row, as the app's lesson list makes it. */
	private byte[] lesson(String vodId, int size) throws Exception {
		// Seeding Random with the size makes the bytes repeatable. The file is named by vodId, and
		// the row gets only vodId, so status and localPath start as empty strings.
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		Files.write(new File(site.getRoot(), vodId).toPath(), bytes);
		database.getWritableDatabase().execSQL("INSERT INTO LiveVod (vodId) VALUES (?)", new Object[] { vodId });
		return bytes;
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(action).putExtra("vodId", vodId));
		// Registered receivers run on the main looper, so idling delivers the broadcast before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static VodDownEntity entity(Intent list, String vodId) {
		for (VodDownEntity entity : (List<VodDownEntity>) list.getSerializableExtra("vodentity")) {
			if (entity.getDownloadId.equals(vodId)) {
				return entity;
			}
		}
		return null;
	}

	/** Waits up to 10 s for a list broadcast showing the download in this status. */
	private VodDownEntity await(String vodId, VodDownLoadStatus status) throws InterruptedException {
		// 500 rounds with a 20 ms sleep make the 10 s. Only the newest list is checked, because
		// each broadcast carries the whole current list.
		for (int wait = 0; wait < 500; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!lists.isEmpty()) {
				VodDownEntity entity = entity(lists.get(lists.size() - 1), vodId);
				if (entity != null && entity.getnStatus == status.getStatus()) {
					return entity;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError(vodId + " never " + status);
	}

	private String status(String vodId) {
		return database.queryByVodId(vodId).status;
	}

	@Test
	public void addDownloadsTheRecordingIntoTheRowAndBroadcastsEachEvent() throws Exception {
		byte[] recording = lesson("add1", 20000);
		service = Robolectric.buildService(LiveDownloadService.class).create();
		send(GlobalConsts.ACTION_LIVE_ADD, "add1");
		VodDownEntity done = await("add1", VodDownLoadStatus.FINISH);
		// All 20000 bytes arrived, so the percent is 100 and the length equals the file size.
		assertEquals(100, done.getnPercent);
		assertEquals(20000, done.getnLength);
		LiveVod row = database.queryByVodId("add1");
		// The row stores the status code as its decimal text.
		assertEquals(VodDownLoadStatus.FINISH.getStatus() + "", row.status);
		assertArrayEquals(recording, Files.readAllBytes(new File(row.localPath).toPath()));

		// The first list shows BEGIN. Each later list carries a larger "index" extra and a length
		// that never shrinks, so lists arrive in order.
		assertEquals(VodDownLoadStatus.BEGIN.getStatus(), entity(lists.get(0), "add1").getnStatus);
		for (int i = 1; i < lists.size(); i++) {
			assertTrue(lists.get(i).getIntExtra("index", 0) > lists.get(i - 1).getIntExtra("index", 0));
			assertTrue(entity(lists.get(i), "add1").getnLength >= entity(lists.get(i - 1), "add1").getnLength);
		}
	}

	@Test
	public void addToastsEachRefusal() throws Exception {
		// 8192 * 200 bytes, which is 1,638,400, keeps the download going long enough for the
		// duplicate add below to find it still queued.
		lesson("toast1", 8192 * 200);
		service = Robolectric.buildService(LiveDownloadService.class).create();
		// The refusals come in this order: an empty vodId, a vodId with no row, a second add of a
		// queued lesson, and an add after the site property is cleared. Each one shows a toast.
		send(GlobalConsts.ACTION_LIVE_ADD, "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send(GlobalConsts.ACTION_LIVE_ADD, "missing");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		send(GlobalConsts.ACTION_LIVE_ADD, "toast1");
		send(GlobalConsts.ACTION_LIVE_ADD, "toast1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		System.clearProperty("gensee.vod.site");
		send(GlobalConsts.ACTION_LIVE_ADD, "toast1");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopBeginDeleteAndAskForTheList() throws Exception {
		lesson("stop1", 8192 * 200);
		service = Robolectric.buildService(LiveDownloadService.class).create();
		send(GlobalConsts.ACTION_LIVE_ADD, "stop1");
		await("stop1", VodDownLoadStatus.START);
		send(GlobalConsts.ACTION_LIVE_STOP, "stop1");
		// STOP is in the latest list as soon as the stop broadcast has been handled, with no
		// waiting, and the row holds it too.
		assertEquals(VodDownLoadStatus.STOP.getStatus(), entity(lists.get(lists.size() - 1), "stop1").getnStatus);
		assertEquals(VodDownLoadStatus.STOP.getStatus() + "", status("stop1"));

		// BEGIN resumes the stopped lesson, and it runs until it finishes into a local file.
		send(GlobalConsts.ACTION_LIVE_BEGIN, "stop1");
		await("stop1", VodDownLoadStatus.FINISH);
		File local = new File(database.queryByVodId("stop1").localPath);
		assertTrue(local.isFile());

		// Delete takes vodIds under "vodlist". It removes the local file and drops the lesson from
		// the next list broadcast.
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_DELETE).putStringArrayListExtra("vodlist",
				new ArrayList<String>(Arrays.asList("stop1"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(local.exists());
		assertNull(entity(lists.get(lists.size() - 1), "stop1"));

		int asked = lists.size();
		// A list request with no vodId is answered by exactly one more list broadcast.
		send(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE, null);
		assertEquals(asked + 1, lists.size());
	}

	@Test
	public void aNewRunQueuesAgainWhatAnEarlierRunLeftUnfinished() throws Exception {
		lesson("again1", 8192 * 200);
		// A 100-byte lesson finishes almost at once and gives a finished row that the next run
		// must not touch.
		lesson("done1", 100);
		service = Robolectric.buildService(LiveDownloadService.class).create();
		send(GlobalConsts.ACTION_LIVE_ADD, "done1");
		await("done1", VodDownLoadStatus.FINISH);
		send(GlobalConsts.ACTION_LIVE_ADD, "again1");
		await("again1", VodDownLoadStatus.START);
		service.destroy();
		// Destroying mid-download leaves START in the row for the next service to read.
		assertEquals(VodDownLoadStatus.START.getStatus() + "", status("again1"));

		lists.clear();
		// Blanking done1's path, and finding it still blank later, shows the new run does not
		// touch finished rows.
		database.getWritableDatabase().execSQL("UPDATE LiveVod SET localPath = '' WHERE vodId = 'done1'");
		service = Robolectric.buildService(LiveDownloadService.class).create();
		// No add is sent here. The new service queues again1 from its START row and finishes it.
		await("again1", VodDownLoadStatus.FINISH);
		assertEquals(VodDownLoadStatus.FINISH.getStatus() + "", status("again1"));
		assertEquals("", database.queryByVodId("done1").localPath);
	}
}
