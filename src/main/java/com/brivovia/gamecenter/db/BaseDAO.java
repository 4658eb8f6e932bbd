/*
 * Thin base for the data-access classes: it holds a shared SQLiteOpenHelper and hands out writable
 * or readable databases from it.
 */
package com.brivovia.gamecenter.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDAO {

	protected SQLiteOpenHelper mDBHelper;

	public BaseDAO(SQLiteOpenHelper dbHelper) {
		this.mDBHelper = dbHelper;
	}
	
	public SQLiteOpenHelper getSQLiteOpenHelper() {
		return mDBHelper;
	}

	public SQLiteDatabase getWritableDatabase() {
		return mDBHelper.getWritableDatabase();
	}
	
	/**
	 * Unlike getWritableDatabase, a failure here is printed and null is returned.
	 */
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = mDBHelper.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return db;
	}
}
