package com.gartalin.uploader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gartalin.uploader.database.UploadBucketContract.BucketEntry;
import com.gartalin.uploader.model.UploadBucket;

import java.util.ArrayList;
import java.util.List;

public class UploadBucketDbHelper extends SQLiteOpenHelper {

         // If you change the database schema, you must increment the database
         // version.
        public static final int DATABASE_VERSION = 1;
        /**
         * Same file as FileDbHelper, which stamps it with a higher version. See onDowngrade.
         */
        public static final String DATABASE_NAME = "FileTypeStorage.db";
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + BucketEntry.TABLE_NAME + " (" + BucketEntry._ID
                        + " TEXT PRIMARY KEY, "
                        + BucketEntry.KEY + " TEXT,"
                        + BucketEntry.ACCESS_KEY_ID + " TEXT,"
                        + BucketEntry.BUCKET + " TEXT,"
                        + BucketEntry.ENDPOINT + " TEXT,"
                        + BucketEntry.POLICY + " TEXT,"
                        + BucketEntry.SIGNATURE + " TEXT,"
                        + BucketEntry.UPLOAD_ID + " INTEGER, "
                        + BucketEntry.UPLOAD_URL + " TEXT)";

        public UploadBucketDbHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
                db.execSQL(SQL_CREATE_TABLE);
        }

        public String insertEntry(UploadBucket uploadBucket) {

		    // sanitizeDb runs after the database is opened so the table and all columns exist
		    // before the insert.
		    SQLiteDatabase db = this.getWritableDatabase();
		    sanitizeDb();

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
                values.put(BucketEntry._ID, uploadBucket.getID());
                values.put(BucketEntry.KEY, uploadBucket.getKey());
                values.put(BucketEntry.ACCESS_KEY_ID, uploadBucket.getAccessKeyId());
                values.put(BucketEntry.BUCKET, uploadBucket.getBucket());
                values.put(BucketEntry.ENDPOINT, uploadBucket.getEndpoint());
                values.put(BucketEntry.POLICY, uploadBucket.getPolicy());
                values.put(BucketEntry.SIGNATURE, uploadBucket.getSignature());
                values.put(BucketEntry.UPLOAD_ID, uploadBucket.getUploadId());
                values.put(BucketEntry.UPLOAD_URL, uploadBucket.getUploadUrl());

                // If a row with this _ID already exists, it is left unchanged and the id is still
                // returned.
                db.insertWithOnConflict(BucketEntry.TABLE_NAME,null,values,SQLiteDatabase.CONFLICT_IGNORE);

                Log.w("UPLOAD_BUCKET_DB", "Storing bucket in database: " + uploadBucket);
		Log.w("UPLOAD_BUCKET_DB", "ID for file entity is: " + uploadBucket.getID());
                return uploadBucket.getID();

	}

	public UploadBucket readBucket(String uploadBucketId) {
		// A null id returns null without touching the database.
		if (uploadBucketId == null) {
			return null;
		}
		sanitizeDb();
		String selection = BucketEntry._ID + " = ?";
		String[] selectionArgs = { uploadBucketId };

		UploadBucket bucket = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try (Cursor cursor = db.query(BucketEntry.TABLE_NAME, // The table to query
				null, // The columns to return
				selection, // The columns for the WHERE clause
				selectionArgs, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				null // The sort order
		)) {

			// _ID is the primary key, so at most one row matches. Otherwise the result stays null.
			if (cursor.moveToNext()) {
				bucket = new UploadBucket(cursor.getString(cursor.getColumnIndexOrThrow(BucketEntry.KEY)), // key
						cursor.getString(cursor.getColumnIndexOrThrow(BucketEntry.ACCESS_KEY_ID)), // accessKeyId
						cursor.getString(cursor.getColumnIndexOrThrow(BucketEntry.POLICY)), // policy
						cursor.getString(cursor.getColumnIndexOrThrow(BucketEntry.SIGNATURE)), // signature
						cursor.getString(cursor.getColumnIndexOrThrow(BucketEntry.BUCKET)), // bucket
						cursor.getString(cursor.getColumnIndexOrThrow(BucketEntry.ENDPOINT)), // endpoint,
						cursor.getInt(cursor.getColumnIndexOrThrow(BucketEntry.UPLOAD_ID)), // uploadId,
						cursor.getString(cursor.getColumnIndexOrThrow(BucketEntry.UPLOAD_URL)), // uploadUrl
						cursor.getString(cursor.getColumnIndexOrThrow(BucketEntry._ID)) // uploadBucketId
				);
				// Marks the bucket as coming from storage rather than freshly built.
				bucket.loadedFromDb(true);
			}
		}
		return bucket;
	}

	/**
	 * Checks to see if a specific table exists
	 * 
	 * @return true if it exists, false otherwise
	 */
	private boolean tableExists() {
		SQLiteDatabase db = this.getReadableDatabase();
		final String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + BucketEntry.TABLE_NAME
				+ "'";
		try (Cursor cursor = db.rawQuery(sql, null)) {
			return cursor.getCount() > 0;
		}
	}

	public void deleteEntry(String uploadBucketId) {
		SQLiteDatabase db = this.getWritableDatabase();
		sanitizeDb();

		// Define 'where' part of query.
		String selection = BucketEntry._ID + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(uploadBucketId) };
		// Issue SQL statement.
		db.delete(BucketEntry.TABLE_NAME, selection, selectionArgs);
	}

    /**
     * Ensures the uploadBucket table and its columns exist. The shared file may have been created
     * by FileDbHelper, whose onCreate makes only the file table.
     */
    public void sanitizeDb(){
        SQLiteDatabase db = this.getWritableDatabase();
		if (tableExists()) {
			List<String> currentFieldNames = new ArrayList<>();
			currentFieldNames.add(BucketEntry._ID);
			currentFieldNames.add(BucketEntry.KEY);
			currentFieldNames.add(BucketEntry.ACCESS_KEY_ID);
			currentFieldNames.add(BucketEntry.BUCKET);
			currentFieldNames.add(BucketEntry.ENDPOINT);
			currentFieldNames.add(BucketEntry.POLICY);
			currentFieldNames.add(BucketEntry.SIGNATURE);
			currentFieldNames.add(BucketEntry.UPLOAD_ID);
			currentFieldNames.add(BucketEntry.UPLOAD_URL);
			sanitizeColumns(db, currentFieldNames);
		} else {
			onCreate(db);
		}
	}

	/**
	 * Check columns in table for given table name to ensure that they are
	 * existing. If they are not present then the database structure will be upgraded by adding
	 * missing column.
	 * 
	 * @param db
	 *            Database instance
	 * @param currentFieldNames
	 *            String List of fileds that should exist in table
	 * @return always true
	 */
	public boolean sanitizeColumns(SQLiteDatabase db, List<String> currentFieldNames) {
		// Like FileDbHelper, this adds every missing column in one pass.
		List<String> fieldsTableName = new ArrayList<String>();

		// get list of fields in table
		try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + BucketEntry.TABLE_NAME + ")", null)) {
			while (cursor.moveToNext()) {
				fieldsTableName.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		}

		// check field existence in pre-generated fieldList
		for (String currentFieldName : currentFieldNames) {
			if (!fieldsTableName.contains(currentFieldName)) {
				Log.w("WMTDB", "DB does not contain field with name: " + currentFieldName);
				addColumnInTable(db, currentFieldName);
			}
		}
		return true;
	}

	private void addColumnInTable(SQLiteDatabase db, String columnName) {
		// The column name comes only from the fixed list in sanitizeDb. Existing rows receive the
		// type default.
		String sql = "ALTER TABLE " + BucketEntry.TABLE_NAME + " ADD COLUMN " + columnName + getFieldTypeAndDefaultValue(columnName);
		db.execSQL(sql);
	}

	/**
	 * Provides default value for database column type
	 * 
	 * @param columnName name of column
	 * @return string which can be added in sql query
	 */
	private String getFieldTypeAndDefaultValue(String columnName) {
		switch (columnName) {
		// UPLOAD_ID is read with getInt, so old rows get 0. Every other column gets an empty
		// string.
		case BucketEntry.UPLOAD_ID:
			return " INTEGER DEFAULT 0";
		default:
			return " TEXT DEFAULT ''";
		}
	}

        /**
         * Left empty. Columns are added by sanitizeDb instead.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Overridden empty because the shared file carries FileDbHelper's higher version. Opening
         * it at version 1 triggers a downgrade, which by default throws.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
}
