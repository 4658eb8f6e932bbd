package com.brivovia.gamecenter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens pkgs.db, the package names known to be games. The file is normally unpacked from the
 * bundled "pkgs" asset before this helper opens it; onCreate makes the table only when the file
 * has none (no asset, or a failed unpack).
 */
public class BrivoViaPkgsDBHelper extends SQLiteOpenHelper {

	public static String dbName = "pkgs.db";

	public static final int VERSION = 1;

	public static final String PKGS_TABLE_NAME = "pkgs";

	public BrivoViaPkgsDBHelper(Context context) {
		super(context, dbName, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The DAO's INSERT OR REPLACE / OR IGNORE need the name to be unique.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + PKGS_TABLE_NAME + " (pkg_name TEXT UNIQUE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// VERSION has always been 1, so there is no older schema to upgrade.
	}
}
