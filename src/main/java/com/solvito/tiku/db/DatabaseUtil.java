package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/** The local table of vods, keyed by vod id, with each one's download status and local path. */
public class DatabaseUtil extends SQLiteOpenHelper {
	private static final String TABLE = "livevod";

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (vodid TEXT PRIMARY KEY, status TEXT, localpath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The row of that vod, or a LiveVod with empty status and path when there is none. */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		vod.status = "";
		vod.localPath = "";
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "status", "localpath" }, "vodid = ?",
				new String[] { vodId }, null, null, null);
		try {
			if (c.moveToFirst()) {
				vod.status = c.getString(0);
				vod.localPath = c.getString(1);
			}
		} finally {
			c.close();
		}
		return vod;
	}

	/** Writes the bean's status and local path to that vod's row, adding the row when there is none. */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodid", vodId);
		values.put("status", vod.status);
		values.put("localpath", vod.localPath);
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
