/*
 * Stores game booster entries, one per package, with a status and a popular rank in the
 * gamebooster_app table. Entries are added only if absent. Status and popular are rewritten
 * together, and removal can be a real DELETE or a status change to STATUS_REMOVE. The list reads
 * resolve each stored package through Util.getGameBoosterAPPInfo. Rows it returns null for are
 * deleted after the whole cursor has been read. updateGameBoosterAppStatus and
 * deleteGameBoosterApp close the database when they finish; the other methods leave it open.
 */
package com.brivovia.gamecenter.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

public class GameBoosterAppDAO extends BaseDAO {

	/**
	 * Same constant as the helper, so the SQL here targets the table it creates.
	 */
	public static final String GAMEBOOSTERAPP_TABLE_NAME = BrivoViaDBHelper.GAMEBOOSTERAPP_TABLE_NAME;

	public GameBoosterAppDAO(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	public void addGameBoosterApp(GameBoosterAPP gbapp) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
			// OR IGNORE keeps an existing row for the same pkg_name unchanged;
			// updateGameBoosterAppStatus is the way to change it.
			sqlBuffer.append("INSERT OR IGNORE INTO ").append(GAMEBOOSTERAPP_TABLE_NAME).append(" (pkg_name,");
			sqlBuffer.append("status, popular) VALUES ");
			// Status and popular go in as quoted text; the int columns' affinity stores, for
			// example, '1' as the integer 1.
			sqlBuffer.append("('").append(Util.escapeDBSingleQuotes(gbapp.getPackageName())).append("', '")
					.append(gbapp.getStatus()).append("', '").append(gbapp.getPopular()).append("')");
			db.execSQL(sqlBuffer.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on this DAO. It rewrites both status and popular of the row matching the
	 * package name; if no row matches, nothing changes.
	 */
	public synchronized void updateGameBoosterAppStatus(GameBoosterAPP gbapp) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("status", gbapp.getStatus());
			cv.put("popular", gbapp.getPopular());
			String[] args = { gbapp.getPackageName() };
			db.update(GAMEBOOSTERAPP_TABLE_NAME, cv, "pkg_name=?", args);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteGameBoosterApp(String pkgName) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
			sqlBuffer.append("DELETE FROM ").append(GAMEBOOSTERAPP_TABLE_NAME);
			sqlBuffer.append(" WHERE pkg_name='").append(Util.escapeDBSingleQuotes(pkgName)).append("'");
			String sql = sqlBuffer.toString();
			db.execSQL(sql);
			LogUtils.i(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 伪装删除，只把状态改为删除
	 */
	public void removeGameBoosterApp(GameBoosterAPP gbapp){
		// Changes the caller's object and keeps the row; popular is also rewritten with whatever
		// value the object holds.
		gbapp.setStatus(GameBoosterAPP.STATUS_REMOVE);
		updateGameBoosterAppStatus(gbapp);
	}

	public List<GameBoosterAPP> getGameBoosterAppList(Context context) {
		Cursor cursor = null;
		List<GameBoosterAPP> list = new ArrayList<GameBoosterAPP>();
		List<String> invalidPkg = new ArrayList<String>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
			sqlBuffer.append("SELECT pkg_name, status FROM ").append(GAMEBOOSTERAPP_TABLE_NAME)
					.append(" ORDER BY popular DESC");
			cursor = db.rawQuery(sqlBuffer.toString(), null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String packageName = cursor.getString(cursor.getColumnIndex("pkg_name"));
					GameBoosterAPP gameBoosterApp = Util.getGameBoosterAPPInfo(context, packageName);
					if (gameBoosterApp != null) {
						// The stored status replaces whatever status getGameBoosterAPPInfo put on
						// the object.
						gameBoosterApp.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
						list.add(gameBoosterApp);
					} else {
						invalidPkg.add(packageName);
					}
					cursor.moveToNext();
				}
			}
			for (String pkgName : invalidPkg) {//去除本地已经被卸载的app信息
				// Each call opens and closes the database by itself.
				deleteGameBoosterApp(pkgName);
			}
		} catch (Exception e) {
			// On failure the list built so far is returned, possibly empty, and no deletions may
			// have run.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public List<GameBoosterAPP> getGameBoosterAppListByStatus(Context context, int status) {
		Cursor cursor = null;
		List<GameBoosterAPP> list = new ArrayList<GameBoosterAPP>();
		List<String> invalidPkg = new ArrayList<String>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
			sqlBuffer.append("SELECT pkg_name FROM ").append(GAMEBOOSTERAPP_TABLE_NAME);
			// Example: status 2 gives WHERE status='2'; the column's integer affinity lets the
			// text match the stored 2.
			sqlBuffer.append(" WHERE status='").append(status).append("'");
			cursor = db.rawQuery(sqlBuffer.toString(), null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String packageName = cursor.getString(cursor.getColumnIndex("pkg_name"));
					GameBoosterAPP gameBoosterApp = Util.getGameBoosterAPPInfo(context, packageName);
					if (gameBoosterApp != null) {
						// Only pkg_name is selected, so the requested status is set directly.
						gameBoosterApp.setStatus(status);
						list.add(gameBoosterApp);
					} else {
						invalidPkg.add(packageName);
					}
					cursor.moveToNext();
				}
			}
			for (String pkgName : invalidPkg) {//去除本地已经被卸载的app信息
				deleteGameBoosterApp(pkgName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}
