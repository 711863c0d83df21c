/*
 * Answers SQLite corruption reports by logging a warning and doing nothing else.
 */
package com.gartalin.uploader.database;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FileDatabaseErrorHandler implements DatabaseErrorHandler {

	@Override
	public void onCorruption(SQLiteDatabase database) {
		Log.w("DB", "Database is corrupted!");
	}

}
