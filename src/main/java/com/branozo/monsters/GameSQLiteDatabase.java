/*
 * Static helpers that run SQL against a database file given by path. Each call opens its own
 * connection and closes it before returning, so nothing is kept between calls. Errors are printed
 * and returned as false or an empty string rather than thrown.
 */
package com.branozo.monsters;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSQLiteDatabase {

	static boolean isTableExists(String path, String tableName) {
		boolean isExists = false;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			// CREATE_IF_NECESSARY means checking a path with no file creates an empty database
			// there and returns false.
			db = SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.CREATE_IF_NECESSARY);
			// The table name is bound as a parameter, and the check matches rows in sqlite_master.
			String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
			cursor = db.rawQuery(sql, new String[]{tableName});
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					isExists = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (db != null) {
				db.close();
			}
		}
		return isExists;
	}

	static boolean execSQL(String path, String sql) {
		SQLiteDatabase db = null;
		boolean isSuc = false;
		try {
			// Opened without the create flag, so a missing file throws an SQLException subclass,
			// which is caught, and the method returns false.
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			db.execSQL(sql);
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return isSuc;
	}

	static String querySQL(String path, String sql) {
		String recordsSet = "";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// Example: rows (a=1,b=x) and (a=2,b=NULL) give [{"a":"1","b":"x"},{"a":"2"}]. putOpt
			// skips null values, every value becomes a string, and a result with no rows returns
			// "".
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				JSONArray records = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount() ; i++) {
						row.putOpt(cursor.getColumnName(i), cursor.getString(i));
					}
					records.put(row);
				}
				recordsSet = records.toString();
			}
		} catch (SQLException e){
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}

			if (cursor != null) {
				cursor.close();
			}
		}
		return recordsSet;
	}
}
