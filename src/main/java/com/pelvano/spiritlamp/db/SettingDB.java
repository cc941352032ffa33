/*
 * Saves and reads lamp settings rows through the shared DBHelper, and each operation calls openDB,
 * does its work, then calls closeDB. insertYimiColorsModules replaces rows for a group of seven
 * YimiColor entries by index, queryYimiColors reads every row back into YimiColor objects, and
 * deleteAllData empties the table.
 */
package com.pelvano.spiritlamp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvano.bluetooth.entity.YimiColor;
import com.pelvano.bluetooth.utils.LogSDK;

import java.util.ArrayList;
import java.util.List;

public class SettingDB {

	private SQLiteDatabase db;
	private boolean DEBUG = true;
	private static final String TAG = "SettingDB";
	static SettingDB instance = null;
	private DBHelper helper;
	static TableUtil tableUtil;
	static String table_name;
	private Context mContext;

	private SettingDB(Context context) {
		// Creates or opens SpiritLamp.db, unless DBHelper already holds an instance built with
		// another name.
		helper = DBHelper.getInstant(context, "SpiritLamp");
		tableUtil = TableUtil.getInstance();
		mContext = context;
	}

	public static synchronized SettingDB getInStance(Context context) {
		if (instance == null) {
			instance = new SettingDB(context);
		}
		return instance;
	}


	/**
	 * 按序号先删除旧数据，然后插入一组灯的设置
	 * @param yimiColors  对应的灯的设置信息列表
	 *
	 * @return Returns 1 on success, or -1 if an error occurred
	 */
	public synchronized long insertYimiColorsModules(List<YimiColor>  yimiColors) {
		long uid = -1;
		// The list must hold exactly seven entries, and any other size, like a null list, returns
		// -1 after a debug log.
		if (instance != null && helper != null && yimiColors != null && yimiColors.size() == 7) {
			try {
				db = helper.openDB();
				if (db != null) {
					// Each entry's index has its old rows deleted before the new row goes in, so
					// if two entries share an index only the later one survives.
					for (int i = 0; i < yimiColors.size(); i++) {
						//删除此序号的旧数据
						StringBuilder sql = new StringBuilder();
						sql.append("delete from ").append(tableUtil.TABLE_SETTING)
								.append(" where ").append(tableUtil.SETTING_INDEX).append("=")
								.append(yimiColors.get(i).index);
						db.execSQL(sql.toString());
						ContentValues contentValues = new ContentValues();
						YimiColor yimiColor = yimiColors.get(i);
						contentValues.put(tableUtil.SETTING_B, yimiColor.B);
						contentValues.put(tableUtil.SETTING_RGB, yimiColor.RGB);
						contentValues.put(tableUtil.SETTING_FLAG, yimiColor.flag);
						contentValues.put(tableUtil.SETTING_G, yimiColor.G);
						contentValues.put(tableUtil.SETTING_INDEX, yimiColor.index);
						contentValues.put(tableUtil.SETTING_R, yimiColor.R);
						// The returned row id is used only for the log, and once the loop
						// completes the method returns 1.
						uid = db.insert(tableUtil.TABLE_SETTING, null, contentValues);
						if(DEBUG)
							LogSDK.i(TAG, "数据库插入颜色配置时返回表时返回：" + uid);
					}
					helper.closeDB();
					uid = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				helper.closeDB();
				uid = -1;
			}
		} else {
			if (DEBUG) LogSDK.d(TAG, "db handler is fail , maybe the instance or helper or calendarInfo is null");
		}
		return uid;
	}


	/**
	 * 获取灯的设置信息
	 *
	 * @return Return the list, or null if there is no data or an error occurred
	 */
	public synchronized List<YimiColor> queryYimiColors() {
		if (instance != null && helper != null) {
			try {
				db = helper.openDB();
				if (db != null) {
					Cursor cursor = db.rawQuery("SELECT * FROM " + tableUtil.TABLE_SETTING, null);
					// An empty table returns null instead of an empty list.
					if (cursor != null && cursor.getCount() != 0) {
						List<YimiColor> yimiColors = new ArrayList<>(cursor.getCount());
						while (cursor.moveToNext()) {
							YimiColor yimiColor = new YimiColor();
							// Columns are looked up by the names in TableUtil, and the mac column
							// is not read.
							yimiColor.R = cursor.getInt(cursor.getColumnIndex(tableUtil.SETTING_R));
							yimiColor.G = cursor.getInt(cursor.getColumnIndex(tableUtil.SETTING_G));
							yimiColor.B = cursor.getInt(cursor.getColumnIndex(tableUtil.SETTING_B));
							yimiColor.RGB = cursor.getInt(cursor.getColumnIndex(tableUtil.SETTING_RGB));
							yimiColor.index = cursor.getInt(cursor.getColumnIndex(tableUtil.SETTING_INDEX));
							yimiColor.flag = cursor.getInt(cursor.getColumnIndex(tableUtil.SETTING_FLAG));
							yimiColors.add(yimiColor);
						}
						cursor.close();
						if(DEBUG)
							LogSDK.i(TAG, "从数据库成功获取灯的设置信息数据  = " + yimiColors.size());
						helper.closeDB();
						return yimiColors;
					}else if (cursor != null){
						cursor.close();
						LogSDK.i(TAG, "数据库没有数据");
					}
				} else {
					// If openDB gives null, the method returns without calling closeDB.
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after an exception or an empty result, and it closes the database before
			// null is returned.
			helper.closeDB();
		} else {
			if (DEBUG) LogSDK.d(TAG, "db handler is fail , maybe the instance or helper or calendarInfo is null");
		}
		return null;
	}

	/**
	 * 清空数据
	 */
	public void deleteAllData(){
		// Unlike insert and query, this method is not synchronized.
		if (instance != null && helper != null) {
			try {
				db = helper.openDB();
				if (db != null) {
					//删除此表所有数据
					StringBuilder sql = new StringBuilder();
					sql.append("delete from ").append(tableUtil.TABLE_SETTING);
					db.execSQL(sql.toString());
					helper.closeDB();
				}
			} catch (Exception e) {
				e.printStackTrace();
				helper.closeDB();
			}
		} else {
			if (DEBUG) LogSDK.d(TAG, "db handler is fail , maybe the instance or helper or calendarInfo is null");
		}
	}


	/**
	 * Resetting only this singleton means the next getInStance builds a new SettingDB, but
	 * DBHelper.getInstant still returns the existing helper unless DBHelper.clear has run.
	 */
	public void clear() {
		instance = null;
	}
}
