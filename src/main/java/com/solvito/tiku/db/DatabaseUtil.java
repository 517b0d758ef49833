/*
 * Keeps one SQLite table of recorded lessons keyed by vodId, each row holding a download status
 * and a local file path as text. Rows are inserted elsewhere with only a vodId. queryByVodId reads
 * one row back into a LiveVod, and UpdateVodId overwrites the status and path of an existing row.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/** The app's database of recorded lessons; their rows come from the lesson list. */
public class DatabaseUtil extends SQLiteOpenHelper {
	public static final String TABLE_LIVE_VOD = "LiveVod";

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both text columns default to the empty string, so a row inserted with only a vodId reads
		// back with "" instead of null, the same as LiveVod's field defaults.
		db.execSQL("CREATE TABLE " + TABLE_LIVE_VOD
				+ " (vodId TEXT PRIMARY KEY, status TEXT NOT NULL DEFAULT '', localPath TEXT NOT NULL DEFAULT '')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The lesson's row, or an empty LiveVod when there is none. */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().query(TABLE_LIVE_VOD, new String[] { "vodId", "status", "localPath" },
				"vodId = ?", new String[] { vodId }, null, null, null);
		try {
			// When no row matches, the fresh LiveVod keeps its empty-string fields, so callers get
			// "" for vodId, status and localPath, never null.
			if (cursor.moveToFirst()) {
				vod.vodId = cursor.getString(0);
				vod.status = cursor.getString(1);
				vod.localPath = cursor.getString(2);
			}
		} finally {
			cursor.close();
		}
		return vod;
	}

	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// This only updates. When no row has this vodId nothing is written and no row is added.
		getWritableDatabase().update(TABLE_LIVE_VOD, values, "vodId = ?", new String[] { vodId });
	}
}
