/*
 * Defines and migrates the app's SQLite schema, stored in one file at version 5, with four tables:
 * downloads, OBB files, game booster apps and notifications. onCreate builds all four tables in
 * their current shape. onUpgrade applies numbered steps that either create tables or alter tables
 * already there. A schema change therefore has to be made in two places: in the create method and
 * as a new upgrade step.
 */
package com.brivovia.gamecenter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BrivoViaDBHelper extends SQLiteOpenHelper {

	/**
	 * Static and not final, so its value at construction time decides which file the helper opens.
	 */
	public static String dbName = "brivovia.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with the stored and
	 * new numbers. Each step there must be guarded by its own version.
	 */
	public static final int VERSION = 5;

	public static final String DOWNLOAD_LIST_TABLE_NAME = "download_list";
	
	public static final String OBB_TABLE_NAME = "obb_info";
	
	public static final String GAMEBOOSTERAPP_TABLE_NAME = "gamebooster_app";
	
	public static final String NOTIFICATIONS_TABLE_NAME = "notifications_tb";

	public BrivoViaDBHelper(Context context) {
		super(context, dbName, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a database file that does not exist yet. Every create uses IF NOT EXISTS,
		// so calling a create again on an existing table does nothing.
		createDownloadListTable(db);
		createObbTable(db);
		createNotificationsTable(db);
		createGameBoosterAppTable(db);
	}

	/**
	 * Steps run in ascending order, and each runs only when the old version is below it. A version
	 * 1 database gets steps 2, 3 and 5 (step 2 already makes the table with step 4's columns); a
	 * version 3 one gets only 4 and 5.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		if (newVersion >= 2 && oldVersion < 2) {
			createGameBoosterAppTable(db);
		} 
		if (newVersion >= 3 && oldVersion < 3) {
			upgradeDownloadListTable(db);
			createObbTable(db);
		}
		if(newVersion >= 4 && oldVersion >= 2 && oldVersion < 4){
			upgradeGameBoosterAppTable(db);
		}
		if (newVersion >= 5 && oldVersion < 5) {
			upgradeNotificationsTable(db);
		}
	}
	
	private void createNotificationsTable(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(NOTIFICATIONS_TABLE_NAME);
		sql.append("(");
		// code is the primary key, so a second insert with the same code conflicts;
		// NotificationDAO inserts with OR IGNORE.
		sql.append("code int primary key,");
		sql.append("type int,");
		sql.append("title text,");
		sql.append("content text,");
		// When an insert leaves show_time out, it is filled with the current local time as text.
		sql.append("show_time DATETIME DEFAULT (datetime('now', 'localtime')),");
		sql.append("url text,");
		sql.append("status int DEFAULT 0, ");
		sql.append("valid_start DATETIME DEFAULT 0,");
		sql.append("valid_end DATETIME DEFAULT 0,");
		sql.append("show_start text,");
		sql.append("show_end text,");
		sql.append("from_gcm int DEFAULT 0");
		sql.append(")");
		
		db.execSQL(sql.toString());	
	}

	private void createGameBoosterAppTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		// pkg_name, launch_time, launch_pv, pop
		sql.append("CREATE TABLE IF NOT EXISTS ").append(GAMEBOOSTERAPP_TABLE_NAME);
		sql.append("(");
		sql.append("pkg_name text, ");
		sql.append("launch_time int DEFAULT 0, ");
		sql.append("launch_pv int DEFAULT 0, ");
		sql.append("status int DEFAULT 0, ");
		sql.append("popular int DEFAULT 0, ");//热门
		// One row per package; GameBoosterAppDAO's INSERT OR IGNORE relies on this key to skip
		// packages already stored.
		sql.append("primary key (pkg_name)");
		sql.append(")");
		db.execSQL(sql.toString());		
	}
	
	private void createDownloadListTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(DOWNLOAD_LIST_TABLE_NAME).append(" (");
		sql.append("pkg_name text, ");
		sql.append("app_name text, ");
		sql.append("version_name text, ");
		sql.append("version_code int, ");
		sql.append("app_url text, ");
		sql.append("app_dest_path text, ");
		sql.append("app_icon_url text, ");
		sql.append("app_icon_dest_path text, ");
		sql.append("signature text, ");
		sql.append("downloaded_bytes int DEFAULT 0, ");
		sql.append("file_length int DEFAULT 0, ");
		sql.append("total_downloaded_bytes int DEFAULT 0, ");
		sql.append("total_file_length int DEFAULT 0, ");
		sql.append("download_obb_only int DEFAULT 0, ");
		sql.append("download_npk int DEFAULT 0, ");
		sql.append("state int DEFAULT 0, ");
		sql.append("game_id int, ");
		sql.append("timestamp DATETIME DEFAULT (datetime('now', 'localtime')), ");
		// One download row per package name, whatever its version.
		sql.append("primary key (pkg_name)");
		sql.append(")");
		db.execSQL(sql.toString());
	}
	
	//obb support
    private void createObbTable(SQLiteDatabase db) {
        // Keyed on signature rather than package, so one package can have several OBB rows as long
        // as their signatures differ.
        String obb = "create table if not exists obb_info (pkg_name text, obb_url text, obb_dest_path text, signature text,"
                + "downloaded_bytes int default 0, file_lenght int default 0, state int DEFAULT 0, "
                + "primary key (signature))";
        db.execSQL(obb);
    }
	
	private void upgradeDownloadListTable(SQLiteDatabase db) {
		try {
			String tempTableName = DOWNLOAD_LIST_TABLE_NAME + "_temp";
			// The old table is renamed first so that createDownloadListTable can make the new
			// layout under the original name.
			String sql = "ALTER TABLE " + DOWNLOAD_LIST_TABLE_NAME + " RENAME TO " + tempTableName;
			db.execSQL(sql);
			createDownloadListTable(db);
			// Example: an old row with downloaded_bytes 500 and file_length 1000 becomes
			// total_downloaded_bytes 500 and total_file_length 1000. Its new downloaded_bytes,
			// file_length, download_obb_only and download_npk take their default 0.
			sql = "INSERT INTO " + DOWNLOAD_LIST_TABLE_NAME + " (pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path,"
					+" signature, total_downloaded_bytes, total_file_length, state, game_id, timestamp) "
					+" SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path,"
					+" signature, downloaded_bytes, file_length, state, game_id, timestamp FROM " + tempTableName;
			db.execSQL(sql);
			// The temporary copy is dropped only after the INSERT has succeeded; any exception
			// before this skips the remaining steps.
			sql = "DROP TABLE IF EXISTS " + tempTableName;
			db.execSQL(sql);
		} catch (Exception e) {
			// The failure is printed and not rethrown, so onUpgrade goes on with its later steps.
			e.printStackTrace();
		}
	}
	
	private void upgradeGameBoosterAppTable(SQLiteDatabase db){
		String sql1 = "ALTER TABLE "+GAMEBOOSTERAPP_TABLE_NAME+" ADD COLUMN status INGETER;";
		String sql2 = "ALTER TABLE "+GAMEBOOSTERAPP_TABLE_NAME+" ADD COLUMN popular INGETER;";
		// The two columns just added hold NULL on existing rows; this sets status to 1 on every
		// existing row.
		String sql3 = "update "+GAMEBOOSTERAPP_TABLE_NAME+" set status=1";
		db.execSQL(sql1);
		db.execSQL(sql2);
		db.execSQL(sql3);
	}
	
	private void upgradeNotificationsTable(SQLiteDatabase db){
		// Existing rows read the default 0 in the new column.
		String sql1 = "ALTER TABLE "+NOTIFICATIONS_TABLE_NAME+" ADD COLUMN from_gcm INGETER DEFAULT 0;";
		db.execSQL(sql1);
	}
}
