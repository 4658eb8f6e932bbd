/*
 * Callback handed a Cursor to read query results from.
 */
package com.brivovia.gamecenter.db;

import android.database.Cursor;

public interface DBRecordFetcher {
	public void fetch(Cursor cursor);
}
