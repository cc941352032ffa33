/*
 * Holds a process-wide SQLiteOpenHelper singleton, with a database file named after the first
 * bleName it is given, and one cached writable SQLiteDatabase that callers share through openDB
 * and closeDB.
 */
package com.pelvano.spiritlamp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper as the schema version, and raising it invokes onUpgrade, which
	 * makes no changes here.
	 */
	public static int VERSION = 2;
	private static DBHelper instance = null;
	private SQLiteDatabase db;
	private static Context mcontext;

	private DBHelper(Context context, String bleName) {
		super(context, bleName + ".db", null, DBHelper.VERSION);
	}


	/**
	 * 获取数据库对象
	 *
	 * @param context
	 * @param bleName
	 * @return
	 */
	public synchronized static DBHelper getInstant(Context context, String bleName) {
		// Later calls with a different bleName still return the first instance until clear sets it
		// back to null.
		if (instance == null) {
			mcontext = context;
			instance = new DBHelper(context, bleName);
		}
		return instance;
	}

	/**
	 * 打开数据库
	 *
	 * @return
	 */
	public synchronized SQLiteDatabase openDB() {
		if (instance != null) {
			if (db == null) {
				db = instance.getWritableDatabase();

			} else {
				// A handle that is already open is closed before a new one is obtained, so any
				// caller still holding an earlier returned db now holds a closed one.
				db.close();
				db = null;
				db = instance.getWritableDatabase();
			}
			return db;
		}
		return null;
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void closeDB() {
		if (db != null) {
			db.close();
			db = null;
		}
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		TableUtil.getInstance().CreatTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Resets the TableUtil singleton as well, but only if a context was ever stored by getInstant.
	 */
	public static void clear() {
		if (mcontext != null) {
			TableUtil.getInstance().clear();
		}
		instance = null;
	}
}
