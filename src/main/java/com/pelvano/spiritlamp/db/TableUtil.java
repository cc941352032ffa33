/*
 * Keeps the table and column names for the lamp settings table in a singleton and issues the SQL
 * that creates or drops it. DBHelper calls CreatTables from onCreate, and SettingDB reads the name
 * fields from this shared instance to build its queries.
 */
package com.pelvano.spiritlamp.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelvano.bluetooth.utils.LogSDK;

public class TableUtil {
	private static TableUtil tableUtil;

	/**
	 * Changing a name here changes both the created schema and every query, but an existing
	 * database file keeps its old columns because DBHelper.onUpgrade makes no changes.
	 */
	public String TABLE_SETTING = "t_lamp_setting";
	public String SETTING_MAC = "mac";
	public String SETTING_R = "r";
	public String SETTING_G = "g";
	public String SETTING_B = "b";
	public String SETTING_RGB = "rgb";
	public String SETTING_INDEX = "mindex";
	public String SETTING_FLAG = "flag";

	private TableUtil() {

	}

	public synchronized static TableUtil getInstance() {
		if (tableUtil == null) {
			tableUtil = new TableUtil();
		}
		return tableUtil;
	}


	/**
	 * 创建表
	 *
	 * @param db
	 */
	public void CreatTables(SQLiteDatabase db) {
		if (db == null) {
			LogSDK.d("TableUtil", "creat tables fail , the db is null");
			return;
		}
		//创建灯的设置表
		StringBuilder create_setting = new StringBuilder();
		// IF NOT EXISTS makes a repeated call harmless, and the table has no key, so nothing in
		// the schema stops duplicate rows per mindex.
		create_setting.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SETTING).append("(")
				.append(SETTING_MAC).append(" VARCHAR(17), ")
				.append(SETTING_INDEX).append(" INT, ")
				.append(SETTING_G).append(" INT, ")
				.append(SETTING_B).append(" INT, ")
				.append(SETTING_R).append(" INT, ")
				.append(SETTING_RGB).append(" INT, ")
				.append(SETTING_FLAG).append(" INT);");
		db.execSQL(create_setting.toString());
	}


	/**
	 * 清除表
	 *
	 * @param db
	 */
	public void DropAllTable(SQLiteDatabase db) {
		if (db == null) {
			LogSDK.d("TableUtil", "drop tables fail , the db is null");
			return;
		}
		// Without IF EXISTS, SQLite raises an error if the table is absent.
		db.execSQL("DROP TABLE " + TABLE_SETTING);
	}

	/**
	 * @param db        数据库
	 * @param tableName 需要删除的表名
	 */
	public void DropTable(SQLiteDatabase db, String tableName) {
		if (db == null || tableName == null) {
			LogSDK.d("TableUtil", "drop tables fail , the db or table name is null");
			return;
		}
		db.execSQL("DROP TABLE " + tableName);
	}

	/**
	 * The next getInstance creates a fresh object with the default names.
	 */
	public void clear() {
		tableUtil = null;
	}
}
