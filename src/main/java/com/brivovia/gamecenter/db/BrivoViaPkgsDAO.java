/*
 * Keeps a set of package names in the pkgs table of the helper it is given. It offers a lookup, a
 * bulk insert that runs in one transaction, and a single insert. Every method catches its own
 * exceptions and reports the outcome as a boolean.
 */
package com.brivovia.gamecenter.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brivovia.gamecenter.util.Util;

import org.json.JSONArray;

public class BrivoViaPkgsDAO extends BaseDAO {

	public BrivoViaPkgsDAO(BrivoViaPkgsDBHelper dbHelper) {
		super(dbHelper);
	}
	
	public boolean existsPkgName(String pkgName) {
		boolean isExist = false;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			// The name is escaped with Util and put into the SQL text, not bound as a parameter.
			String sql = "SELECT 1 FROM pkgs WHERE pkg_name='" + Util.escapeDBSingleQuotes(pkgName) + "'";
			cursor = db.rawQuery(sql, null);
			// True as soon as at least one matching row exists.
			if(cursor.moveToFirst() && !cursor.isAfterLast()) {
				isExist = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				// The database is closed after each lookup.
				db.close();
			}
		}
		return isExist;
	}
	
	public boolean addPkgNameArray(JSONArray pkgArr) {
		boolean success = true;
		SQLiteDatabase db = null;
		boolean isTransaction = false;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			// Set only after beginTransaction has succeeded, so the finally block ends a
			// transaction only when one was started.
			isTransaction = true;
			String sql = "INSERT OR REPLACE INTO pkgs (pkg_name) VALUES (?)";
			SQLiteStatement insertStatement = db.compileStatement(sql);
			// One compiled statement is reused, with the name rebound for each element. If any
			// getString or insert throws, setTransactionSuccessful is skipped, endTransaction
			// rolls back every element, and false is returned.
			for(int i=0; i<pkgArr.length(); i++) {
				insertStatement.bindString(1, pkgArr.getString(i));
				insertStatement.executeInsert();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			if(isTransaction){
				db.endTransaction();
			}
		}
		return success;
	}
	
	/**
	 * Returns false if getting the database or the insert throws; the database is not closed here.
	 */
	public boolean addOrReplacePkgInfo(String pkgName) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			String sql = "INSERT OR REPLACE INTO pkgs (pkg_name) VALUES (?)";
			db.execSQL(sql, new Object[] { pkgName });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
