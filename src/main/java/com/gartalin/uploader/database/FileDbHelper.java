package com.gartalin.uploader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gartalin.uploader.database.FileContract.FileEntry;
import com.gartalin.uploader.model.FileType;
import com.gartalin.uploader.model.FileUploadStatus;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database
    // version.
    private static final int DATABASE_VERSION = 14;
    /**
     * UploadBucketDbHelper opens this same file at version 1. onCreate runs only for whichever
     * helper first creates the file, so each helper creates its own table through sanitizeDb.
     */
    public static final String DATABASE_NAME = "FileTypeStorage.db";
    private static final String SQL_CREATE_TABLE = "CREATE TABLE " + FileEntry.TABLE_NAME + " ("
            + FileEntry._ID + " TEXT PRIMARY KEY," + FileEntry.BRIEF_ID + " INTEGER," + FileEntry.FILE_PATH + " TEXT,"
            + FileEntry.VIDEO_NAME + " TEXT,"
            + FileEntry.CURRENT_CHUNK + " INTEGER,"
            + FileEntry.FILE_UPLOAD_STATUS + " TEXT,"
            + FileEntry.LAT + " REAL,"
            + FileEntry.LNG + " REAL,"
            + FileEntry.TIMESTAMP + " TEXT,"
            + FileEntry.VIDEO_ID + " TEXT,"
            + FileEntry.BUCKET_ID + " TEXT,"
            + FileEntry.NEWLY_RECORDED + " INTEGER,"
            + FileEntry.UPLOAD_PROGRESS + " REAL)";

    public FileDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_TABLE);
    }

    public void insertEntry(FileType fileType) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();
        // Creates the table or adds a missing column before the insert uses the full column set.
        sanitizeDb();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(FileEntry._ID, fileType.getID());
        values.put(FileEntry.BRIEF_ID, fileType.getBriefId());
        values.put(FileEntry.FILE_PATH, fileType.getFilePath());
        values.put(FileEntry.VIDEO_NAME, fileType.getVideoName());
        values.put(FileEntry.CURRENT_CHUNK, fileType.getCurrentChunk());
        values.put(FileEntry.FILE_UPLOAD_STATUS, fileType.getUploadStatus().name());
        values.put(FileEntry.LAT, fileType.getLat());
        values.put(FileEntry.LNG, fileType.getLng());
        // The timestamp is taken at insert time, not from fileType. BUCKET_ID stays null until
        // updateStatus writes it.
        values.put(FileEntry.TIMESTAMP, FileType.getDateTime());
        values.put(FileEntry.VIDEO_ID, "");
        values.put(FileEntry.UPLOAD_PROGRESS, 0.0);
        values.put(FileEntry.NEWLY_RECORDED, fileType.getNewlyRecorded() ? 1 : 0);

        // No conflict handling. A duplicate _ID makes insert fail with -1 and the existing row is
        // kept.
        db.insert(FileEntry.TABLE_NAME, null, values);
    }

    // returns all files in db, keyed by file id
    public Map<String, FileType> readAllFiles(UploadBucketDbHelper uploadBucketDbHelper) throws FileNotFoundException {
        SQLiteDatabase db = this.getReadableDatabase();
        // Runs after the table exists, so the query below sees the columns added here.
        sanitizeDb();

        Cursor cursor = db.query(FileEntry.TABLE_NAME, // The table to query
                null, // The columns to return
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );

        Map<String, FileType> fileMap = new HashMap<>();
        while (cursor.moveToNext()) {
            // The ninth argument is true exactly when BRIEF_ID is 0. NEWLY_RECORDED counts as true
            // only when the stored value is 1.
            FileType fileType = new FileType(cursor.getString(cursor
                    .getColumnIndexOrThrow(FileEntry._ID)), // id
                    cursor.getString(cursor
                            .getColumnIndexOrThrow(FileEntry.FILE_PATH)), // filePath
                    cursor.getString(cursor
                            .getColumnIndexOrThrow(FileEntry.VIDEO_NAME)), // videoName
                    cursor.getInt(cursor.getColumnIndexOrThrow(FileEntry.CURRENT_CHUNK)),
                    cursor.getDouble(cursor
                            .getColumnIndexOrThrow(FileEntry.LAT)),
                    cursor.getDouble(cursor
                            .getColumnIndexOrThrow(FileEntry.LNG)),
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow(FileEntry.BRIEF_ID)),
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow(FileEntry.NEWLY_RECORDED)) == 1,
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow(FileEntry.BRIEF_ID)) == 0,
                    cursor.getString(cursor
                            .getColumnIndexOrThrow(FileEntry.TIMESTAMP)));
            // With all columns selected, getColumnIndex returns -1 only if the column is absent.
            // In that case progress reads as 0.
            if (cursor.getColumnIndex(FileEntry.UPLOAD_PROGRESS) > -1) {
                fileType.setUploadProgress(cursor.getDouble(cursor
                        .getColumnIndexOrThrow(FileEntry.UPLOAD_PROGRESS)));
            } else {
                fileType.setUploadProgress(0.);
            }
            fileType.setVideoId(cursor.getString(cursor
                    .getColumnIndexOrThrow(FileEntry.VIDEO_ID)));
            // valueOf throws if the stored text is null or not an exact FileUploadStatus constant
            // name.
            fileType.setUploadStatus(FileUploadStatus.valueOf(cursor.getString(
                    cursor.getColumnIndex(FileEntry.FILE_UPLOAD_STATUS))));

            String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(FileEntry.BUCKET_ID));
            // A null bucketId gives a null bucket, because readBucket returns null for a null id.
            addBucketToFile(fileType, bucketId, uploadBucketDbHelper);
            // Keyed by _ID, which is the primary key, so no entry is overwritten.
            fileMap.put(fileType.getID(), fileType);
        }
        cursor.close();
        return fileMap;
    }

    public FileType getFileById(String id, UploadBucketDbHelper uploadBucketDbHelper) throws FileNotFoundException {
        SQLiteDatabase db = this.getReadableDatabase();
        sanitizeDb();
        String where = FileEntry._ID + " = ?";
        String[] whereArg = new String[]{id};
        Cursor cursor = db.query(
                // The table to query
                FileEntry.TABLE_NAME,
                // The columns to return
                null,
                // The columns for the WHERE clause
                where,
                // The values for the WHERE clause
                whereArg,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // The sort order
                null
        );
        // Stays null when no row matches. _ID is the primary key, so the loop runs at most once.
        FileType file = null;
        while (cursor.moveToNext()) {
            file = new FileType(cursor.getString(cursor
                    .getColumnIndexOrThrow(FileEntry._ID)), // id
                    cursor.getString(cursor
                            .getColumnIndexOrThrow(FileEntry.FILE_PATH)), // filePath
                    cursor.getString(cursor
                            .getColumnIndexOrThrow(FileEntry.VIDEO_NAME)), // videoName
                    cursor.getInt(cursor.getColumnIndexOrThrow(FileEntry.CURRENT_CHUNK)),
                    cursor.getDouble(cursor
                            .getColumnIndexOrThrow(FileEntry.LAT)),
                    cursor.getDouble(cursor
                            .getColumnIndexOrThrow(FileEntry.LNG)),
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow(FileEntry.BRIEF_ID)),
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow(FileEntry.NEWLY_RECORDED)) == 1,
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow(FileEntry.BRIEF_ID)) == 0,
                    cursor.getString(cursor
                            .getColumnIndexOrThrow(FileEntry.TIMESTAMP)));
            if (cursor.getColumnIndex(FileEntry.UPLOAD_PROGRESS) > -1) {
                file.setUploadProgress(cursor.getDouble(cursor
                        .getColumnIndexOrThrow(FileEntry.UPLOAD_PROGRESS)));
            } else {
                file.setUploadProgress(0.);
            }
            file.setVideoId(cursor.getString(cursor
                    .getColumnIndexOrThrow(FileEntry.VIDEO_ID)));
            file.setUploadStatus(FileUploadStatus.valueOf(cursor.getString(
                    cursor.getColumnIndex(FileEntry.FILE_UPLOAD_STATUS))));
            String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(FileEntry.BUCKET_ID));
            addBucketToFile(file, bucketId, uploadBucketDbHelper);
        }
        cursor.close();
        return file;
    }

    private void addBucketToFile(FileType fileType, String bucketId, UploadBucketDbHelper uploadBucketDbHelper) {
        fileType.setUploadBucket(uploadBucketDbHelper.readBucket(bucketId));
    }

    public void updateStatus(FileType file, FileUploadStatus status) {
        SQLiteDatabase db = this.getWritableDatabase();
        String searchId = file.getID();
        // Chunk, progress and bucket come from the in-memory file, so the row mirrors it. If no
        // row has this _ID, nothing is updated.
        Integer currentChunk = file.getCurrentChunk();

        sanitizeDb();

        String bucketId = null;
        if(file.getUploadBucket() != null) {
            bucketId = file.getUploadBucket().getID();
        }
        String fileVideoId = file.getVideoId();

        Log.w("FILE_DB", "Updating file entity with current chunk: " + currentChunk);
        ContentValues values = new ContentValues();
        values.put(FileEntry.FILE_UPLOAD_STATUS, status.name());
        values.put(FileEntry.CURRENT_CHUNK, currentChunk);
        values.put(FileEntry.UPLOAD_PROGRESS, file.getUploadProgress());
        // Always written, so a file without a bucket clears any stored BUCKET_ID.
        values.put(FileEntry.BUCKET_ID, bucketId);
		// A null video id keeps the stored value instead of overwriting it.
		if (fileVideoId != null) {
			values.put(FileEntry.VIDEO_ID, fileVideoId);
		}
        Log.w("FILE_DB", "Updating file entity with bucket: " + bucketId);

        // Which row to update, based on the ID
        String selection = FileEntry._ID + " = ?";
        String[] selectionArgs = {searchId};

        db.update(
                FileEntry.TABLE_NAME,
                values,
                selection,
                selectionArgs
        );
    }

    public void deleteEntry(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        sanitizeDb();

        // Define 'where' part of query.
        String selection = FileEntry._ID + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(id)};
        // Issue SQL statement.
        db.delete(FileEntry.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Rewrites the rows of the work that a stop broke off, UPLOADING or PREPARING_FOR_UPLOAD, as
     * QUEUED_FOR_UPLOAD, keeping chunk, progress and bucket as read; other rows stay as they are.
     */
    public void updateStateToQueued(UploadBucketDbHelper uploadBucketDbHelper) throws FileNotFoundException {
        Map<String, FileType> fileMap = readAllFiles(uploadBucketDbHelper);
        for (Map.Entry<String, FileType> fileMapEntry : fileMap.entrySet()) {
            FileUploadStatus status = fileMapEntry.getValue().getUploadStatus();
            if (FileUploadStatus.UPLOADING.equals(status) || FileUploadStatus.PREPARING_FOR_UPLOAD.equals(status)) {
                updateStatus(fileMapEntry.getValue(), FileUploadStatus.QUEUED_FOR_UPLOAD);
            }
        }
    }

    /**
     * Queries database to find out if any file currently has uploading state.
     *
     * @return true if such file exists in database, false otherwise
     */
    public boolean areFilesUploading() {
        // Matches the enum name as stored by updateStatus and insertEntry.
        String whereSelect = FileEntry.FILE_UPLOAD_STATUS + " = ?";
        String[] whereArgs = {FileUploadStatus.UPLOADING.name()};
        SQLiteDatabase db = this.getReadableDatabase();
        sanitizeDb();
        Cursor cursor = db.query(FileEntry.TABLE_NAME, // The table to query
                null, // The columns to return
                whereSelect, // The columns for the WHERE clause
                whereArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );
        boolean reply = cursor.getCount() > 0;
        cursor.close();
        return reply;
    }

    /**
     * Left empty. Schema changes are applied lazily by sanitizeDb on each access, not by version
     * migration.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Checks to see if a specific table exists
     *
     * @return true if it exists, false otherwise
     */
    private boolean tableExists() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the constant table name is concatenated, so no user input reaches this SQL.
        final String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                + FileEntry.TABLE_NAME + "'";
        try(Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.getCount() > 0;
        }
    }

    /**
     * Ensures the file table and its columns exist. The shared file can already exist at a version
     * for which onCreate never ran for this table.
     */
    public void sanitizeDb() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (tableExists()) {
            List<String> currentFieldNames = new ArrayList<>();
            currentFieldNames.add(FileEntry._ID);
            currentFieldNames.add(FileEntry.BRIEF_ID);
            currentFieldNames.add(FileEntry.BUCKET_ID);
            currentFieldNames.add(FileEntry.CURRENT_CHUNK);
            currentFieldNames.add(FileEntry.FILE_PATH);
            currentFieldNames.add(FileEntry.FILE_UPLOAD_STATUS);
            currentFieldNames.add(FileEntry.LAT);
            currentFieldNames.add(FileEntry.LNG);
            currentFieldNames.add(FileEntry.TIMESTAMP);
            currentFieldNames.add(FileEntry.UPLOAD_PROGRESS);
            currentFieldNames.add(FileEntry.VIDEO_ID);
            currentFieldNames.add(FileEntry.NEWLY_RECORDED);
            currentFieldNames.add(FileEntry.VIDEO_NAME);
            sanitizeColumns(db, currentFieldNames);
        } else {
            // The table is missing, so it is created with the full schema and no column checks are
            // needed.
            onCreate(db);
        }
    }

    /**
     * Check columns in table for given table name to ensure that they are existing.
     * If any is not present then the database structure will be upgraded by adding every missing column.
     *
     * @param db                Database instance
     * @param currentFieldNames String List of fileds that should exist in table
     * @return true if all columns exist, false if a missing column was added
     */
    public boolean sanitizeColumns(SQLiteDatabase db,
                                   List<String> currentFieldNames) {
        List<String> fieldsTableName = new ArrayList<String>();

        // get list of fields in table
        try(Cursor cursor = db.rawQuery("PRAGMA table_info(" + FileEntry.TABLE_NAME + ")", null)) {
            while (cursor.moveToNext()) {
                fieldsTableName.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }

        // check field existence in pre-generated fieldList
        boolean allExist = true;
        for (String currentFieldName : currentFieldNames) {
            if (!fieldsTableName.contains(currentFieldName)) {
                Log.w("WMTDB",
                        "DB does not contain field with name: " + currentFieldName);
                addColumnInTable(db, currentFieldName);
                allExist = false;
            }
        }
        return allExist;
    }

    private void addColumnInTable(SQLiteDatabase db, String columnName) {
        // The column name comes only from the fixed list in sanitizeDb. Existing rows receive the
        // default from getFieldTypeAndDefaultValue.
        String sql = "ALTER TABLE " + FileEntry.TABLE_NAME + " ADD COLUMN " + columnName + getFieldTypeAndDefaultValue(columnName);
        db.execSQL(sql);
    }

    /**
     * Provides default value for database column type
     *
     * @param columnName name of column
     * @return string which can be added in sql query
     */
    private String getFieldTypeAndDefaultValue(String columnName) {
        // Numeric columns default to 0 so getInt and getDouble read 0 for old rows. Every other
        // column becomes TEXT with an empty default.
        switch (columnName) {
            case FileEntry.CURRENT_CHUNK:
            case FileEntry.BRIEF_ID:
            case FileEntry.NEWLY_RECORDED:
                return " INTEGER DEFAULT 0";
            case FileEntry.LAT:
            case FileEntry.LNG:
            case FileEntry.UPLOAD_PROGRESS:
                return " REAL DEFAULT 0.0";
            default:
                return " TEXT DEFAULT ''";
        }
    }
}
