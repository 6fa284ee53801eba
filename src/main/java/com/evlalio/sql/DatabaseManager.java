/*
 * Wraps a single SQLite database whose tables are created on demand by createTable, not by the
 * open helper. Each call opens the database, does its work and closes it again, so no connection
 * stays open between calls. select copies the rows into a MatrixCursor before closing, so the
 * result stays readable afterwards. createTable and insert place their string arguments directly
 * into SQL text.
 */
package com.evlalio.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库，每个缓存一张表
 */
public class DatabaseManager {
	private static final String DB_NAME = "carkit.db";
	/**
	 * Kept at 1, so the empty onUpgrade is never reached.
	 */
	private static final int DB_VERSION = 1;

	private DBHelper helper;

	public DatabaseManager(Context context) {
		// Keeping the application context means the helper holds no reference to an activity.
		helper = new DBHelper(context.getApplicationContext());
	}

	/**
	 * 表不存在时创建
	 */
	public void createTable(String table, String columns) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// "if not exists" makes repeated calls for the same table do nothing after the first.
			db.execSQL("create table if not exists " + table + " (" + columns + ")");
		} finally {
			db.close();
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			return db.delete(table, whereClause, whereArgs);
		} finally {
			db.close();
		}
	}

	/**
	 * columns、values 为SQL片段，如 "content , time" 与 "'...' , 123"
	 */
	public void insert(String table, String columns, String values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.execSQL("insert into " + table + " (" + columns + ") values (" + values + ")");
		} finally {
			db.close();
		}
	}

	/**
	 * 查询结果复制到内存Cursor后关闭数据库
	 */
	public Cursor select(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cur = null;
		try {
			cur = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			// getCount only sets the initial capacity; the rows are added one by one below.
			MatrixCursor result = new MatrixCursor(cur.getColumnNames(), cur.getCount());
			int n = cur.getColumnCount();
			while (cur.moveToNext()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					// Each cell is copied with its stored type: INTEGER becomes Long, REAL becomes
					// Double, BLOB becomes byte[], and text is read with getString.
					switch (cur.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row[i] = cur.getLong(i);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row[i] = cur.getDouble(i);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						row[i] = cur.getBlob(i);
						break;
					case Cursor.FIELD_TYPE_NULL:
						row[i] = null;
						break;
					default:
						row[i] = cur.getString(i);
						break;
					}
				}
				result.addRow(row);
			}
			return result;
		} finally {
			if (cur != null)
				cur.close();
			// The database is closed even if the query or the copy throws.
			db.close();
		}
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// 表由 createTable 按需创建
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 只有版本1
		}
	}
}
