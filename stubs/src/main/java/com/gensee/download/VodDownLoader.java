/*
 * Stand-in for the Gensee SDK's recorded-lesson downloader (no registry serves the SDK). The Gensee
 * server is played by a folder of recordings on this machine, named by the system property
 * gensee.vod.site: a recording is the file <site>/<vodId>, sent in chunks of 8 KiB, one each 10 ms.
 * One download runs at a time, on its own thread, which also calls the listener. The entries last
 * for the process, so a later loader finds an earlier one's.
 */
package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VodDownLoader {
	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	/** Every loader's entries, and the lock of every loader's state and of the entries' fields. */
	private static final Map<String, VodDownLoadEntity> entries = new LinkedHashMap<String, VodDownLoadEntity>();
	private final OnDownloadListener listener;
	private final File dir;
	private final LinkedList<VodDownLoadEntity> waiting = new LinkedList<VodDownLoadEntity>();
	private VodDownLoadEntity running;
	private boolean autoDownloadNext;
	private boolean released;

	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
	}

	/** dir null: a "vod" folder in the app's files dir. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener, dir == null ? new File(context.getFilesDir(), "vod") : new File(dir));
	}

	public void setAutoDownloadNext(boolean autoDownloadNext) {
		synchronized (entries) {
			this.autoDownloadNext = autoDownloadNext;
		}
	}

	/**
	 * 0 queued; 1 already waiting or downloading; 3 the download folder can't be made; 4 no such
	 * recording; 5 empty id; 6 no site set.
	 */
	public int download(String vodId) {
		if (vodId == null || vodId.isEmpty()) {
			return 5;
		}
		String site = System.getProperty("gensee.vod.site");
		if (site == null || site.isEmpty()) {
			return 6;
		}
		File source = new File(site, vodId);
		if (!source.isFile()) {
			return 4;
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return 3;
		}
		synchronized (entries) {
			VodDownLoadEntity entity = entries.get(vodId);
			if (entity == null) {
				entity = new VodDownLoadEntity(vodId, source);
				entries.put(vodId, entity);
			}
			if (entity == running || waiting.contains(entity)) {
				return 1;
			}
			entity.source = source;
			entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
			waiting.add(entity);
			if (running == null) {
				startNext();
			}
		}
		return 0;
	}

	/** Called under the lock. */
	private void startNext() {
		if (released || waiting.isEmpty()) {
			return;
		}
		final VodDownLoadEntity entity = waiting.removeFirst();
		running = entity;
		new Thread("VodDownLoader") {
			@Override
			public void run() {
				copy(entity);
			}
		}.start();
	}

	/**
	 * Runs on the download's thread. The listener is called under the lock and only while the
	 * download runs, so nothing is written or told once a stop or release returns.
	 */
	private void copy(VodDownLoadEntity entity) {
		String id = entity.downLoadId;
		File target = new File(dir, id);
		synchronized (entries) {
			if (running != entity) {
				return;
			}
			entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
			listener.onDLPrepare(id);
			entity.nStatus = VodDownLoadStatus.START.getStatus();
			listener.onDLStart(id);
		}
		long total = entity.source.length();
		try (InputStream in = new FileInputStream(entity.source); OutputStream out = new FileOutputStream(target)) {
			byte[] chunk = new byte[8192];
			long done = 0;
			for (int n; (n = in.read(chunk)) > 0; Thread.sleep(10)) {
				synchronized (entries) {
					if (running != entity) {
						return;
					}
					out.write(chunk, 0, n);
					done += n;
					entity.nLength = done;
					entity.nPercent = (int) (done * 100 / total);
					listener.onDLPosition(id, entity.nPercent);
				}
			}
		} catch (IOException e) {
			synchronized (entries) {
				if (end(entity, VodDownLoadStatus.FAILED)) {
					listener.onDLError(id, 1);
				}
			}
			return;
		} catch (InterruptedException e) {
			return;
		}
		synchronized (entries) {
			if (end(entity, VodDownLoadStatus.FINISH)) {
				listener.onDLFinish(id, target.getPath());
			}
		}
	}

	/** Called under the lock: ends the running download; false when it was stopped or released first. */
	private boolean end(VodDownLoadEntity entity, VodDownLoadStatus status) {
		if (running != entity) {
			return false;
		}
		entity.nStatus = status.getStatus();
		running = null;
		if (autoDownloadNext) {
			startNext();
		}
		return true;
	}

	/** Called under the lock: takes the entry out of the queue, or stops it where it runs. */
	private void halt(VodDownLoadEntity entity) {
		waiting.remove(entity);
		if (!end(entity, VodDownLoadStatus.STOP)) {
			entity.nStatus = VodDownLoadStatus.STOP.getStatus();
		}
	}

	public void stop(String vodId) {
		synchronized (entries) {
			VodDownLoadEntity entity = entries.get(vodId);
			if (entity == null) {
				return;
			}
			halt(entity);
		}
		listener.onDLStop(vodId);
	}

	/** Stops the downloads of these ids, and removes their entries and files. */
	public void delete(List<String> vodIds) {
		for (String vodId : vodIds) {
			synchronized (entries) {
				VodDownLoadEntity entity = entries.remove(vodId);
				if (entity != null) {
					halt(entity);
				}
			}
			new File(dir, vodId).delete();
		}
	}

	/** Stops the thread and leaves the statuses as they are. */
	public void release() {
		synchronized (entries) {
			released = true;
			running = null;
			waiting.clear();
		}
	}

	public List<VodDownLoadEntity> getDownloadList() {
		List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
		synchronized (entries) {
			for (VodDownLoadEntity entity : entries.values()) {
				list.add(new VodDownLoadEntity(entity));
			}
		}
		return list;
	}
}
