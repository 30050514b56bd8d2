/*
 * Keeps one process-wide instance that opens the analytics SQLite database through a helper, and
 * creates the events and events_cpc tables when the file is first made. Writes go through execSQL
 * and update, which fetch a writable handle on each call, while query fetches a readable one. Each
 * of these catches exceptions, prints them and returns false, null or -1 instead of throwing.
 */
package com.vellano.tm.analytics.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库处理，作为SDK内部使用，外部禁止调用；
 * 
 * 把所有的操作都放到同一个子线程中，保证不会并发操作数据库,防止出现database is lock
 * 
 * 
 */
public class DataBase {
	private Context context;
	private DBHelper helper;
	private SQLiteDatabase mDb;

	private static final String DB_NAME = "trafficmonestats_v4.db";
	private static final int DB_VERSION = 1;

	/**
	 * Created on the first getInstance call and reused afterwards, so later calls ignore the
	 * context passed in.
	 */
	private static DataBase mDataBase;

	private DataBase(Context context) {
		this.context = context;
		helper = new DBHelper(this.context, DB_NAME, DB_VERSION);
	}

	public static DataBase getInstance(Context context) {
		if (mDataBase == null) {
			// Storing the application context keeps the singleton from holding on to an Activity.
			mDataBase = new DataBase(context.getApplicationContext());
		}
		return mDataBase;
	}

	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLiteOpenHelper calls this only when the database file does not yet exist, so table
			// changes made here reach new installs only.
			onDataBaseCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	public void onDataBaseCreate(SQLiteDatabase db) {

		StringBuilder sb = new StringBuilder();

		// events表
		sb.setLength(0);
		sb.append("CREATE TABLE IF NOT EXISTS events");
		sb.append(" (_id INTEGER PRIMARY KEY,");
		sb.append("pageId INTEGER,");// 页面ID
		sb.append("posId INTEGER NOT NULL DEFAULT -1,");// 位置ID
		sb.append("resId INTEGER NOT NULL DEFAULT 0,");// 资源ID
		sb.append("sourceId INTEGER NOT NULL DEFAULT 0,");// 来源ID，0表示为本地
		sb.append("netMode INTEGER NOT NULL DEFAULT -1,");// 网络状态
		sb.append("startShowTime INTEGER NOT NULL DEFAULT -1,");// 开始显示时间
		sb.append("endShowTime INTEGER NOT NULL DEFAULT -1,");// 结束显示时间
		sb.append("type INTEGER NOT NULL DEFAULT 0,");
		sb.append("resType INTEGER NOT NULL DEFAULT -1,");// 资源类型
		// Defaults of -1 mark a column not yet filled, and TMAnalytics stores millisecond
		// timestamps here as sessionId.
		sb.append("sessionId INTEGER NOT NULL DEFAULT -1");// 会话ID
		sb.append(");");
		db.execSQL(sb.toString());

		// events表CPC
		sb.setLength(0);
		sb.append("CREATE TABLE IF NOT EXISTS events_cpc");
		sb.append(" (_id INTEGER PRIMARY KEY,");
		sb.append("posId INTEGER NOT NULL DEFAULT -1,");// 位置ID
		sb.append("resId INTEGER NOT NULL DEFAULT 0,");// 资源ID
		sb.append("sourceId INTEGER NOT NULL DEFAULT 0,");// 来源ID，0表示为本地
		sb.append("netMode INTEGER NOT NULL DEFAULT -1,");// 网络状态
		sb.append("resType INTEGER NOT NULL DEFAULT -1");// 资源类型
		sb.append(");");
		db.execSQL(sb.toString());
	}

	/**
	 * 获取可读数据库
	 */
	private void getReadableDatabaseSure() {
		mDb = helper.getReadableDatabase();

	}

	/**
	 * 获取可写数据库
	 */
	private void makesureWriteable() {
		mDb = helper.getWritableDatabase();
	}

	public boolean execSQL(String sql) {
		try {
			makesureWriteable();
			mDb.execSQL(sql);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public Cursor query(String sql) {
		try {
			getReadableDatabaseSure();
			return mDb.rawQuery(sql, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 更新，-1表示错误
	 */
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		try {
			makesureWriteable();
			// Returns the number of rows changed, and the TMAnalytics callers treat any count of 0
			// or less, including the -1 error value, as no match and insert a new row.
			return mDb.update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();

		}

		return -1;
	}
}
