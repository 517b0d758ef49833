/*
 * Runs the app's video download queue through the Gensee VodDownLoader and keeps the local
 * database and the screens in step with it. On creation it restarts queued or running entries and
 * registers a receiver for add, delete, begin, stop and refresh broadcasts. Each loader callback
 * writes the new status for its download id into the matching database row. Most callbacks and
 * commands end in notifyData, which copies the loader's current list and broadcasts it.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

	private DatabaseUtil baseUtil;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private static final String TAG = "DownloadService";
	private static final int DURTIME = 2000;
	private VodDownLoader mVodDownLoader;
	/**
	 * Static, so every instance in the process shares it; each list broadcast carries the current
	 * value and then adds one.
	 */
	private static int index = 0;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Records FINISH and the file's local path on the row for this id, then sends the list,
		// with the extra logging that tag 5 turns on.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " +  vodBean.status + ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		notifyData(6);
	}

	private String currentVodId;
	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Unlike the other callbacks, this writes a literal status string rather than a
		// VodDownLoadStatus value.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose stored status is empty keeps it, and no list broadcast is sent for this
		// stop.
		if (!"".equals(vodBean.status)){
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus()+"";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		// This service is the listener for every callback above; auto-download-next lets the
		// loader move on to the next queued entry by itself.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		//将正在下载的视频 变成下载
		for (int i = 0; i < downloadList.size(); i++) {
			// Runs on each service creation: entries in START, BEGIN, WAIT or DENY are handed to
			// download again, and entries in any other state are left as they are.
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
				|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() 
				|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
				|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.KSBkuaijizc.tiku.live.vod.add");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.live.vod.delete");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.live.vod.begin");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.live.vod.stop");
		filter.addAction("com.solvito.KSBkuaijizc.tiku.live.vod.notifylist.service");
		// From API 33 the receiver is registered as not exported, so it gets only broadcasts sent
		// from inside the app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before the loader is released and set to null, so later
		// commands cannot reach a null loader.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			// Add goes through download(), which reports its result code as a toast and sends no
			// list; begin calls the loader directly and shows nothing.
			if ("com.solvito.KSBkuaijizc.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.KSBkuaijizc.tiku.live.vod.delete".equals(action)) {
					// The extra must be a string ArrayList of download ids; the list is broadcast
					// straight after the call.
					mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));//传入集合
				notifyData(1);
			} else if ("com.solvito.KSBkuaijizc.tiku.live.vod.begin".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				mVodDownLoader.download(vodId);
				notifyData(2);
			} else if ("com.solvito.KSBkuaijizc.tiku.live.vod.stop".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				mVodDownLoader.stop(vodId);
				notifyData(3);
			} else if ("com.solvito.KSBkuaijizc.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}
		}

	}
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		// Locks on the service instance, so two download() calls never overlap.
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			String str = null;
			// Result codes returned by VodDownLoader.download
			switch (ret) {
			case 1:
				str = "录制件已在下载队列中";
				Toast.makeText(this, str, DURTIME).show();
				break;

			case 5:
				str = "传入参数为空";
				Toast.makeText(this, str, DURTIME).show();
				break;

			case 3:
				str = "SD卡异常";
				Toast.makeText(this, str, DURTIME).show();
				break;

			case 6:
				str = "下载地址为空";
				Toast.makeText(this, str, DURTIME).show();
				break;

			case 4:
				str = "目标不存在";
				Toast.makeText(this, str, DURTIME).show();
				break;

			// Any other code, including the one for a queued download, shows no toast.
			default:
				break;
			}
		}
	}
	private void notifyData(int tag) {
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		// The tag changes nothing but this logging: only tag 5 writes the list size and each
		// entry's nick name.
		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		Intent intent = new Intent("com.solvito.KSBkuaijizc.tiku.live.vod.notifyWTKlist");
		// The cast only changes the static type for putExtra: the ArrayList is sent as a
		// Serializable extra.
		intent.putExtra("vodentity", (Serializable)downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
}
