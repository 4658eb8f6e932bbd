package com.brivovia.gamecenter.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Read failures are logged and give an empty list or null. The write methods open the database
 * outside their try, so an open failure reaches the caller instead.
 */
public class NotificationDAO extends BaseDAO{
	
	public static final String NOTIFICATIONS_TABLE_NAME = BrivoViaDBHelper.NOTIFICATIONS_TABLE_NAME;

	public NotificationDAO(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	/**
	 * INSERT OR IGNORE keeps the existing row when code, the primary key, already exists; use
	 * updateNotificationsStatus to change it. The values go in as parameters, so a null is stored
	 * as NULL.
	 */
	public void insertNotifications(NotificationsInfo info){
		SQLiteDatabase db = getWritableDatabase();
		try {
			StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
			/**
			 *  notifications_tb
				code int primary key,
				type int,
				title text,
				content text,
				show_time DATETIME DEFAULT (datetime('now', 'localtime')),
				url text,
				status int DEFAULT 0, 
				valid_start DATETIME DEFAULT 0,
				valid_end DATETIME DEFAULT 0
			 * */
			sqlBuffer.append("INSERT OR IGNORE INTO ").append(NOTIFICATIONS_TABLE_NAME).append(" (code, type,");
			sqlBuffer.append("title, content, show_time, url, status, valid_start, valid_end, show_start, show_end, from_gcm) VALUES ");
			sqlBuffer.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			db.execSQL(sqlBuffer.toString(), new Object[] {info.code, info.type, info.title, info.content,
					info.show_time, info.url, info.status, info.valid_start, info.valid_end, info.show_start,
					info.show_end, info.fromGcm});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only status. A code with no row changes nothing.
	 */
	public void updateNotificationsStatus(int code, int status){
		SQLiteDatabase db = getWritableDatabase();
		try {
			StringBuilder sqlBuffer = new StringBuilder();
			// Both values are ints, so they are appended without quotes.
			sqlBuffer.append("UPDATE ").append(NOTIFICATIONS_TABLE_NAME).append(" SET status=");
			sqlBuffer.append(status);
			sqlBuffer.append(" WHERE code=")
					.append(code);
	
			db.execSQL(sqlBuffer.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Overwrites every column of the row with this code. The values go in as parameters, so they
	 * are stored as given and a null is stored as NULL.
	 */
	public void updateNotificationsStatus(int code,int type,String title, String content, long show_time, String url, int status , long valid_start, long valid_end, String showStart, String showEnd,int fromGcm){
		SQLiteDatabase db = getWritableDatabase();
		try {
			StringBuilder sqlBuffer = new StringBuilder();
			sqlBuffer.append("UPDATE ").append(NOTIFICATIONS_TABLE_NAME).append(" SET type=?");
			sqlBuffer.append(" , title=?");
			sqlBuffer.append(" , content=?");
			sqlBuffer.append(" , show_time=?");
			sqlBuffer.append(" , url=?");
			sqlBuffer.append(" , status=?");
			sqlBuffer.append(" , valid_start=?");
			sqlBuffer.append(" , valid_end=?");
			sqlBuffer.append(" , show_start=?");
			sqlBuffer.append(" , show_end=?");
			sqlBuffer.append(" , from_gcm=?");
			sqlBuffer.append(" WHERE code=?");
	
			db.execSQL(sqlBuffer.toString(), new Object[] {type, title, content, show_time, url, status,
					valid_start, valid_end, showStart, showEnd, fromGcm, code});
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Matches status exactly, and also type when it is non-null; a null type matches all types.
	 * There is no ORDER BY, so row order is not fixed.
	 */
	public List<NotificationsInfo> getNotificationsForShow(int status, Integer type){
		Cursor cursor = null;
		List<NotificationsInfo> list = new ArrayList<NotificationsInfo>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			StringBuilder sqlBuffer = new StringBuilder();
			/**
			 *  notifications_tb
				code int primary key,
				type int,
				title text,
				content text,
				show_time DATETIME DEFAULT (datetime('now', 'localtime')),
				url text,
				status int DEFAULT 0, 
				valid_start DATETIME DEFAULT 0,
				valid_end DATETIME DEFAULT 0
			 * */
			sqlBuffer.append("SELECT code, type, title, content, show_time, url, status, valid_start, valid_end, show_start, show_end, from_gcm FROM ").append(NOTIFICATIONS_TABLE_NAME);
			sqlBuffer.append(" WHERE status=")
					.append(status)
					.append(" ");
			if (type != null) {
				sqlBuffer.append("  and type=").append(type);
			}
			
			cursor = db.rawQuery(sqlBuffer.toString(), null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// Indexes follow the SELECT list, from 0 for code to 11 for from_gcm; keep the
					// constructor arguments in the same order.
					NotificationsInfo info = new NotificationsInfo(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
					cursor.getLong(4),cursor.getString(5),cursor.getInt(6),cursor.getLong(7),cursor.getLong(8),cursor.getString(9),cursor.getString(10),cursor.getInt(11));
					
					list.add(info);
					cursor.moveToNext();
				}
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
	
	/**
	 * Returns null when no row has this code or when the query fails.
	 */
	public NotificationsInfo getNotificationsForShowByCode(int code){
		Cursor cursor = null;
		NotificationsInfo info = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			StringBuilder sqlBuffer = new StringBuilder();
			/**
			 *  notifications_tb
				code int primary key,
				type int,
				title text,
				content text,
				show_time DATETIME DEFAULT (datetime('now', 'localtime')),
				url text,
				status int DEFAULT 0, 
				valid_start DATETIME DEFAULT 0,
				valid_end DATETIME DEFAULT 0
			 * */
			sqlBuffer.append("SELECT code, type, title, content, show_time, url, status, valid_start, valid_end, show_start, show_end, from_gcm FROM ").append(NOTIFICATIONS_TABLE_NAME);
			sqlBuffer.append(" WHERE code=")
					.append(code)
					.append(" ");
			
			cursor = db.rawQuery(sqlBuffer.toString(), null);
			if (cursor.moveToFirst()) {
				info = new NotificationsInfo(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
				cursor.getLong(4),cursor.getString(5),cursor.getInt(6),cursor.getLong(7),cursor.getLong(8),cursor.getString(9),cursor.getString(10),cursor.getInt(11));
					
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return info;
	}
	
	/**
	 * Returns every notification regardless of status or type, or an empty list on failure.
	 */
	public List<NotificationsInfo> getNotificationsList(){
		Cursor cursor = null;
		List<NotificationsInfo> list = new ArrayList<NotificationsInfo>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			StringBuilder sqlBuffer = new StringBuilder();
			/**
			 *  notifications_tb
				code int primary key,
				type int,
				title text,
				content text,
				show_time DATETIME DEFAULT (datetime('now', 'localtime')),
				url text,
				status int DEFAULT 0, 
				valid_start DATETIME DEFAULT 0,
				valid_end DATETIME DEFAULT 0
			 * */
			sqlBuffer.append("SELECT code, type, title, content, show_time, url, status, valid_start, valid_end, show_start, show_end, from_gcm FROM ").append(NOTIFICATIONS_TABLE_NAME);
			cursor = db.rawQuery(sqlBuffer.toString(), null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					NotificationsInfo info = new NotificationsInfo(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
					cursor.getLong(4),cursor.getString(5),cursor.getInt(6),cursor.getLong(7),cursor.getLong(8),cursor.getString(9),cursor.getString(10),cursor.getInt(11));
					
					list.add(info);
					cursor.moveToNext();
				}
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
