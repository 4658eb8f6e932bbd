/*
 * Stores app download tasks and their OBB file entries in SQLite through the helper passed in, and
 * hands notification calls to a NotificationDAO built on the same helper. Download rows in
 * download_list are matched by package name and, for most updates, version code; OBB rows in
 * obb_info are matched by package name and signature. Adding a download first checks for a stored
 * row, the update methods write only the values that are not -1, and the loaders turn cursor rows
 * into DownloadRecord and ObbRecord objects. Each SQL method catches and prints its own
 * exceptions, so a failure shows as no change, a null list or record, or a zero count. Only some
 * methods are synchronized on this DAO.
 */
package com.brivovia.gamecenter.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BrivoViaDAO extends BaseDAO {
	/**
	 * Same helper given to the superclass; every query and write in this class opens its database
	 * through it.
	 */
	BrivoViaDBHelper mDBHelper;
	private NotificationDAO mNotificationDAO;

	public BrivoViaDAO(BrivoViaDBHelper dbHelper) {
		super(dbHelper);
		mDBHelper = dbHelper;
		// The notification DAO shares this helper, so both DAOs work on one database.
		mNotificationDAO = new NotificationDAO(dbHelper);
	}

	/**
	 * Looks up the version_code stored for the package and adjusts the stored row before the
	 * insert. If the stored version is older, the stored rows are deleted so the new record can be
	 * inserted. Otherwise a stopped row is moved back to the prepare state. Example: stored 5, new
	 * 7 deletes and inserts; stored 7, new 7 only resets a stopped row.
	 */
	public synchronized void addDownloadRecord(final DownloadRecord record) {
		Cursor cursor = null;
		try {
			SQLiteDatabase readableDb = mDBHelper.getReadableDatabase();
			SQLiteDatabase writableDb = mDBHelper.getWritableDatabase();
			int existingVersionCode = -1;
			// One builder holds all three statements, so each new statement starts with delete(0,
			// length) to clear the previous SQL.
			StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
			sqlBuffer.append("SELECT version_code FROM download_list WHERE pkg_name='")
					.append(Util.escapeDBSingleQuotes(record.pkgName)).append('\'');
			cursor = readableDb.rawQuery(sqlBuffer.toString(), null);
			// With no stored row for the package, moveToFirst is false and control goes straight
			// to the insert.
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				existingVersionCode = cursor.getInt(0);
				// A newer version replaces the old record; otherwise paused downloads are reset
				if (existingVersionCode < record.versionCode) {
					sqlBuffer.delete(0, sqlBuffer.length());
					sqlBuffer.append("DELETE FROM download_list WHERE pkg_name='")
							.append(Util.escapeDBSingleQuotes(record.pkgName)).append('\'');
					writableDb.execSQL(sqlBuffer.toString());
				} else {
					sqlBuffer.delete(0, sqlBuffer.length());
					sqlBuffer.append("UPDATE download_list SET state=").append(DownloadRecord.STATE_PREPARE)
							.append(" WHERE pkg_name='").append(Util.escapeDBSingleQuotes(record.pkgName))
							.append("' AND state=").append(DownloadRecord.STATE_STOP);
					writableDb.execSQL(sqlBuffer.toString());
				}
			}

			// INSERT OR IGNORE skips, without an error, any row that would break a table
			// constraint, so a row kept by the branch above can stay as it is.
			sqlBuffer.delete(0, sqlBuffer.length());
			// Numbers are written as quoted literals and the OBB-only flag as 1 or 0. Columns not
			// listed, such as downloaded_bytes and state, are left to their table defaults.
			sqlBuffer
					.append("INSERT OR IGNORE INTO download_list (pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, game_id, file_length, total_file_length, download_obb_only) VALUES ")
					.append("('").append(Util.escapeDBSingleQuotes(record.pkgName)).append("', '").append(Util.escapeDBSingleQuotes(record.appName))
					.append("', '").append(Util.escapeDBSingleQuotes(record.versionName)).append("', '")
					.append(record.versionCode).append("', '").append(Util.escapeDBSingleQuotes(record.appUrl))
					.append("', '").append(Util.escapeDBSingleQuotes(record.appDestPath)).append("', '")
					.append(Util.escapeDBSingleQuotes(record.appIconUrl)).append("', '")
					.append(Util.escapeDBSingleQuotes(record.appIconDestPath)).append("', '").append(Util.escapeDBSingleQuotes(record.signature))
					.append("', '").append(record.gameId).append("', '").append(record.getFileLength()).append("', '")
					.append(record.getTotalFileLength()).append("', '").append(record.isObbOnly() ? 1 : 0).append("')");
			writableDb.execSQL(sqlBuffer.toString());

		} catch (Exception e) {
			// Errors are only printed; the caller gets no sign that the insert failed.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Streams every download row, newest timestamp first, to the fetcher, which reads the row
	 * under the cursor. This loop owns the cursor's position, so a fetcher that moved it would
	 * make rows be skipped. Unlike the other loaders, the select includes download_npk as the
	 * seventeenth column (index 16). The cursor is closed once the loop ends, so the fetcher must
	 * not keep it.
	 */
	public synchronized void loadDownloadRecordList(DBRecordFetcher recordFetcher) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = "SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, " +
					"app_icon_url, app_icon_dest_path, signature, downloaded_bytes, " +
					"total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only, download_npk " +
					"FROM download_list ORDER BY timestamp DESC";
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					recordFetcher.fetch(cursor);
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
	}
	/**
	 * Builds an ObbRecord for each obb_info row of the package. The result is null, not an empty
	 * list, both when there are no rows and when the query fails, and callers must allow for that.
	 */
	public synchronized List<ObbRecord> loadObbListByPkgname(String pkgname) {
		Cursor cursor = null;
		List<ObbRecord> listResult = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM obb_info where pkg_name = '")
			.append(Util.escapeDBSingleQuotes(pkgname))
			.append('\'');
			cursor = db.rawQuery(sb.toString(), null);
			if (cursor.moveToFirst()) {
				listResult = new ArrayList<ObbRecord>();
				while (!cursor.isAfterLast()) {
					// SELECT * gives no fixed column order, so each value is found by column name.
					String obburl = cursor.getString(cursor.getColumnIndex("obb_url"));
					String obb_dest_path =cursor.getString(cursor.getColumnIndex("obb_dest_path"));
					String signature =cursor.getString(cursor.getColumnIndex("signature"));
					int state =cursor.getInt(cursor.getColumnIndex("state"));
					int downloadedBytes = cursor.getInt(cursor.getColumnIndex("downloaded_bytes"));
					int fileSize = cursor.getInt(cursor.getColumnIndex("file_lenght"));
					// The package name argument is put into each record rather than read back from
					// the row.
					ObbRecord obbrd = new ObbRecord(pkgname, obburl, obb_dest_path, signature, downloadedBytes, fileSize, state);
					listResult.add(obbrd);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			listResult = null;
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return listResult;
	}

	/**
	 * Each numeric argument set to -1 means leave that column unchanged. The SET list is built in
	 * a fixed order: the first value that is not -1 starts the statement and each later one adds
	 * ", column=value". Example: downloadedBytes=100, state=3, others -1 gives "UPDATE
	 * download_list SET downloaded_bytes=100, state=3 WHERE pkg_name='p' and version_code =N".
	 * When all are -1 nothing runs.
	 */
	public void updateDownloadRecord(String pkgName, int versionCode, long downloadedBytes, long totalDownloadedBytes,
			long fileLength, long totalFileLength, int state) {
	    try {
	        SQLiteDatabase db = mDBHelper.getWritableDatabase();
	        StringBuilder sql = null;
	        if (totalDownloadedBytes != -1) {
	            sql = new StringBuilder("UPDATE download_list SET total_downloaded_bytes=").append(totalDownloadedBytes);
	        }
	        if (totalFileLength != -1) {
	            if (sql != null) {
	                sql.append(", total_file_length=").append(totalFileLength);
	            } else {
	                sql = new StringBuilder("UPDATE download_list SET total_file_length=").append(totalFileLength);
	            }
	        }
	        if (downloadedBytes != -1) {
	            if (sql != null) {
	                sql.append(", downloaded_bytes=").append(downloadedBytes);
	            } else {
	                sql = new StringBuilder("UPDATE download_list SET downloaded_bytes=").append(downloadedBytes);
	            }
	        }
	        if (fileLength != -1) {
	            if (sql != null) {
	                sql.append(", file_length=").append(fileLength);
	            } else {
	                sql = new StringBuilder("UPDATE download_list SET file_length=").append(fileLength);
	            }
	        }
	        if (state != -1) {
	            if (sql != null) {
	                sql.append(", state=").append(state);
	            } else {
	                sql = new StringBuilder("UPDATE download_list SET state=").append(state);
	            }
	        }
	        // The WHERE clause narrows the update to the one package and version code.
	        if (sql != null) {
				sql.append(" WHERE pkg_name='").append(Util.escapeDBSingleQuotes(pkgName)).append('\'')
						.append(" and version_code ="+versionCode);
	            db.execSQL(sql.toString());
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	/**
	 * Sets only the download_npk column of the row for this package and version code.
	 */
	public void updateDownloadRecord(String pkgName, int versionCode, int download_npk) {
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			StringBuilder sql = new StringBuilder("UPDATE download_list SET download_npk=").append(download_npk);

			if (sql != null) {
				sql.append(" WHERE pkg_name='").append(Util.escapeDBSingleQuotes(pkgName)).append('\'')
						.append(" and version_code ="+versionCode);
				db.execSQL(sql.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes only the row whose package and version code both match; other versions of the
	 * package stay.
	 */
	public void removeDownloadRecord(String pkgName, int version) {
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM download_list WHERE pkg_name='").append(Util.escapeDBSingleQuotes(pkgName)).append('\'').append(" and version_code ="+version);

			db.execSQL(sql.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves every row in the prepare or downloading state to the stop state, so afterwards no row
	 * is marked as in progress.
	 */
	public void updateDownloadRecordStatesToStopped() {
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE download_list SET state=").append(DownloadRecord.STATE_STOP).append(" WHERE state=")
					.append(DownloadRecord.STATE_PREPARE).append(" OR state=").append(DownloadRecord.STATE_DOWNLOADING);

			db.execSQL(sql.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts rows with the given state. Returns 0 both when none match and when the query fails.
	 */
	public int getRecordCountByState(int state) {
		Cursor cursor = null;
		int result = 0;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = "SELECT COUNT(*) FROM download_list WHERE state=" + state;
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * state == -1，取出所有下载记录,非-1按照state获取
	 */
	public List<DownloadRecord> loadDownloadRecordListByState(int state) {
		// Returns null when nothing matches or the query fails, otherwise one record per row.
		// Unlike the NPK loaders, no OBB lists are attached here.
		Cursor cursor = null;
		List<DownloadRecord> result = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = "SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, " +
					"app_icon_url, app_icon_dest_path, signature, downloaded_bytes, " +
					"total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only " +
					"FROM download_list";
			if(state!=-1) {
				sql+= " WHERE state=" + state;
			}
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				result = new ArrayList<DownloadRecord>();
				// Reads values by index, so the index order must match the column order of the
				// SELECT above.
				while (!cursor.isAfterLast()) {
					String pkgName = cursor.getString(0);
					String appName = cursor.getString(1);
					String versionName = cursor.getString(2);
					int versionCode = cursor.getInt(3);
					String appUrl = cursor.getString(4);
					String appDestPath = cursor.getString(5);
					String appIconUrl = cursor.getString(6);
					String appIconDestPath = cursor.getString(7);
					String signature = cursor.getString(8);
					long downloadedBytes = cursor.getLong(9);
					long totalDownloadedBytes = cursor.getLong(10);
					long fileLength = cursor.getLong(11);
					long totalFileLength = cursor.getLong(12);
					int dbState = cursor.getInt(13);
					int gameId = cursor.getInt(14);
					int downloadObbOnly = cursor.getInt(15);
					// The constructor takes its values in a different order from the columns:
					// downloaded bytes, file length, state and game id come before the totals. The
					// OBB-only flag is true only for a stored 1.
					DownloadRecord rd = new DownloadRecord(pkgName, appName, versionName, versionCode,
							appUrl, appDestPath, appIconUrl, appIconDestPath, signature,
							downloadedBytes, fileLength, dbState, gameId,
							totalDownloadedBytes, totalFileLength, downloadObbOnly == 1 ? true : false);
					result.add(rd);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	/**
	 * Each filter set to -1 is left out. The state condition begins with WHERE or "and" depending
	 * on whether the npk condition was added. Example: npk=1, state=-1 gives "WHERE
	 * download_npk=1"; npk=-1, state=3 gives "WHERE state=3"; both give "WHERE download_npk=1 and
	 * state=3".
	 */
	public List<DownloadRecord> loadNPKDownloadRecordList(int npk,int state) {
		Cursor cursor = null;
		List<DownloadRecord> result = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = "SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, " +
					"app_icon_url, app_icon_dest_path, signature, downloaded_bytes, " +
					"total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only " +
					"FROM download_list";
			if(npk!=-1) {
				sql+= " WHERE download_npk=" + npk;
			}
			if(state!=-1){
				sql += (npk != -1 ? " and state=" : " WHERE state=") + state;
			}
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				result = new ArrayList<DownloadRecord>();
				while (!cursor.isAfterLast()) {
					String pkgName = cursor.getString(0);
					String appName = cursor.getString(1);
					String versionName = cursor.getString(2);
					int versionCode = cursor.getInt(3);
					String appUrl = cursor.getString(4);
					String appDestPath = cursor.getString(5);
					String appIconUrl = cursor.getString(6);
					String appIconDestPath = cursor.getString(7);
					String signature = cursor.getString(8);
					long downloadedBytes = cursor.getLong(9);
					long totalDownloadedBytes = cursor.getLong(10);
					long fileLength = cursor.getLong(11);
					long totalFileLength = cursor.getLong(12);
					int dbState = cursor.getInt(13);
					int gameId = cursor.getInt(14);
					int downloadObbOnly = cursor.getInt(15);
					DownloadRecord rd = new DownloadRecord(pkgName, appName, versionName, versionCode,
							appUrl, appDestPath, appIconUrl, appIconDestPath, signature,
							downloadedBytes, fileLength, dbState, gameId,
							totalDownloadedBytes, totalFileLength, downloadObbOnly == 1 ? true : false);

					// Runs a second query for each row while this cursor is still open. The list
					// attached is null when the package has no OBB rows or that query fails.
					List<ObbRecord> obblist =loadObbListByPkgname(pkgName);
					rd.setObblist(obblist);
					result.add(rd);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	/**
	 * Same as the two-argument overload, with no state filter; npk=-1 returns every row, each with
	 * its OBB list.
	 */
	public List<DownloadRecord> loadNPKDownloadRecordList(int npk) {
		Cursor cursor = null;
		List<DownloadRecord> result = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = "SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, " +
					"app_icon_url, app_icon_dest_path, signature, downloaded_bytes, " +
					"total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only " +
					"FROM download_list";
			if(npk!=-1) {
				sql+= " WHERE download_npk=" + npk;
			}

			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				result = new ArrayList<DownloadRecord>();
				while (!cursor.isAfterLast()) {
					String pkgName = cursor.getString(0);
					String appName = cursor.getString(1);
					String versionName = cursor.getString(2);
					int versionCode = cursor.getInt(3);
					String appUrl = cursor.getString(4);
					String appDestPath = cursor.getString(5);
					String appIconUrl = cursor.getString(6);
					String appIconDestPath = cursor.getString(7);
					String signature = cursor.getString(8);
					long downloadedBytes = cursor.getLong(9);
					long totalDownloadedBytes = cursor.getLong(10);
					long fileLength = cursor.getLong(11);
					long totalFileLength = cursor.getLong(12);
					int dbState = cursor.getInt(13);
					int gameId = cursor.getInt(14);
					int downloadObbOnly = cursor.getInt(15);
					DownloadRecord rd = new DownloadRecord(pkgName, appName, versionName, versionCode,
							appUrl, appDestPath, appIconUrl, appIconDestPath, signature,
							downloadedBytes, fileLength, dbState, gameId,
							totalDownloadedBytes, totalFileLength, downloadObbOnly == 1 ? true : false);

					List<ObbRecord> obblist =loadObbListByPkgname(pkgName);
					rd.setObblist(obblist);
					result.add(rd);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	/**
	 * 通过包名获取下载任务，不限版本号
	 */
	public DownloadRecord getDownloadRecordByPkgName(String packageName) {
		// Passing -1 tells the lookup to ignore the version code.
		return getDownloadRecordByPkgNameAndVersionCode(packageName, -1);
	}

	/**
	 * 通过包名获取下载任务。version_code=-1：不限版本号，取第一条记录
	 */
	public DownloadRecord getDownloadRecordByPkgNameAndVersionCode(String pkgName,int version_code) {
		// Returns null when no row matches or the query fails. With version_code -1, the query may
		// match several rows and has no ORDER BY, so the first row SQLite returns is used.
		Cursor cursor = null;
		DownloadRecord rd = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = "SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, " +
					"app_icon_url, app_icon_dest_path, signature, downloaded_bytes, " +
					"total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only " +
					"FROM download_list WHERE pkg_name='"+ Util.escapeDBSingleQuotes(pkgName)+"'";

			if (version_code != -1) {
				sql += " and version_code="+version_code ;
			}

			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				String appName = cursor.getString(1);
				String versionName = cursor.getString(2);
				String appUrl = cursor.getString(4);
				String appDestPath = cursor.getString(5);
				String appIconUrl = cursor.getString(6);
				String appIconDestPath = cursor.getString(7);
				String signature = cursor.getString(8);
				long downloadedBytes = cursor.getLong(9);
				long totalDownloadedBytes = cursor.getLong(10);
				long fileLength = cursor.getLong(11);
				long totalFileLength = cursor.getLong(12);
				int state = cursor.getInt(13);
				int gameId = cursor.getInt(14);
				int downloadObbOnly = cursor.getInt(15);
				// With -1 the real version is read from the row; otherwise the WHERE clause
				// ensures the stored value equals the argument.
				if (version_code == -1) {
					version_code = cursor.getInt(3);
				}
				rd = new DownloadRecord(pkgName, appName, versionName, version_code,
							appUrl, appDestPath, appIconUrl, appIconDestPath, signature,
							downloadedBytes, fileLength, state, gameId,
							totalDownloadedBytes, totalFileLength,
							downloadObbOnly == 1 ? true : false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rd;
	}


	/**
	 * Returns {state, version_code} for the exact package and version, or null when there is no
	 * match or on error.
	 */
	public int[] getDownloadRecordStateByPkgNameAndVersionCode(String pkgName,int version_code) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = "SELECT state, version_code FROM download_list " +
					"WHERE pkg_name='"+ Util.escapeDBSingleQuotes(pkgName)+"' and version_code="+version_code;

			cursor = db.rawQuery(sql, null);

			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				return new int[]{ cursor.getInt(0), cursor.getInt(1)};
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	/**
	 * Unlike the other lookups, the package name is passed as a bound argument. Returns {state,
	 * total_downloaded_bytes, total_file_length} from the first matching row, each read with
	 * getInt, or null when nothing matches.
	 */
	public int[] getDownloadRecordStateAndProgressByPkgName(String pkgName) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String sql = "SELECT state, total_downloaded_bytes, total_file_length FROM download_list " +
					"WHERE pkg_name=?";

			cursor = db.rawQuery(sql, new String[] { pkgName });

			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				return new int[]{ cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)};
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	/**
	 * Inserts only the package, URL, destination path and signature; other obb_info columns keep
	 * their defaults until updateObbRecord writes them. INSERT OR IGNORE leaves an existing row
	 * that would break a table constraint unchanged.
	 */
	public synchronized void addObbRecord(final ObbRecord record) {
		Cursor cursor = null;
		try {
			mDBHelper.getReadableDatabase();
			SQLiteDatabase writableDb = mDBHelper.getWritableDatabase();

			StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
			sqlBuffer
					.append("INSERT OR IGNORE INTO obb_info (pkg_name, obb_url, obb_dest_path, signature) VALUES ")
					.append("('").append(Util.escapeDBSingleQuotes(record.getPkgName())).append("', '")
					.append(Util.escapeDBSingleQuotes(record.getObbUrl())).append("', '")
					.append(Util.escapeDBSingleQuotes(record.getObbDestPath())).append("', '")
					.append(Util.escapeDBSingleQuotes(record.getSignature()))
					.append("')");
			writableDb.execSQL(sqlBuffer.toString());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Works like the download update: arguments of -1 are skipped, and nothing runs if all three
	 * are -1. Rows are matched by package name and signature. The size goes into the same
	 * file_lenght column that loadObbListByPkgname reads.
	 */
	public void updateObbRecord(String pkgName,String signature, long downloadedBytes, long fileLength, int state) {
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			StringBuilder sql = null;
			if (downloadedBytes != -1) {
				sql = new StringBuilder("UPDATE obb_info SET downloaded_bytes=").append(downloadedBytes);
			}
			if (fileLength != -1) {
				if (sql != null) {
					sql.append(", file_lenght=").append(fileLength);
				} else {
					sql = new StringBuilder("UPDATE obb_info SET file_lenght=").append(fileLength);
				}
			}
			if (state != -1) {
				if (sql != null) {
					sql.append(", state=").append(state);
				} else {
					sql = new StringBuilder("UPDATE obb_info SET state=").append(state);
				}
			}

			if (sql != null) {
				sql.append(" WHERE pkg_name='").append(Util.escapeDBSingleQuotes(pkgName)).append('\'')
						.append(" and signature ='").append(Util.escapeDBSingleQuotes(signature)).append("'");
				db.execSQL(sql.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the mNotificationDAO
	 */
	public NotificationDAO getNotificationDAO() {
		return mNotificationDAO;
	}

	/**
	 * This and each deprecated method below only forwards its arguments to the shared notification
	 * DAO, which getNotificationDAO also returns.
	 */
	@Deprecated
	public void insertNotifications(NotificationsInfo notificationsInfo) {
		mNotificationDAO.insertNotifications(notificationsInfo);
	}

	@Deprecated
	public void updateNotificationsStatus(int code, int status) {
		mNotificationDAO.updateNotificationsStatus(code, status);
	}

	@Deprecated
	public void updateNotificationsStatus(NotificationsInfo info) {
		// Spreads the fields of info into the DAO's field-by-field update; a null info throws
		// NullPointerException here, as there is no catch.
		mNotificationDAO.updateNotificationsStatus(info.code, info.type, info.title, info.content, info.show_time,
				info.url, info.status, info.valid_start, info.valid_end, info.show_start, info.show_end,
				info.fromGcm);
	}
	
	@Deprecated
	public List<NotificationsInfo> getNotificationsForShow(int status,Integer type) {
		return mNotificationDAO.getNotificationsForShow(status, type);
	}
	
	@Deprecated
	public NotificationsInfo getNotificationsForShowByCode(int code) {
		return mNotificationDAO.getNotificationsForShowByCode(code);
	}
	
	@Deprecated
	public List<NotificationsInfo> getNotificationsList(){
		return mNotificationDAO.getNotificationsList();
	}
}
