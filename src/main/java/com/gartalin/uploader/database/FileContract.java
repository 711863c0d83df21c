/*
 * Names the file table and its columns, so FileDbHelper's create, query, update and
 * column-patching code all use the same names.
 */
package com.gartalin.uploader.database;

import android.provider.BaseColumns;

public final class FileContract {
    // To prevent accidental instantiation
    private FileContract() {
    }

    // Table contents
    public static class FileEntry implements BaseColumns {
        public static final String TABLE_NAME = "file";
        public static final String FILE_PATH = "filePath";
        public static final String CURRENT_CHUNK = "currentChunk";
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String BRIEF_ID = "briefId";
        public static final String NEWLY_RECORDED = "newlyRecorded";
        public static final String TIMESTAMP = "timestamp";
        /**
         * Holds the id of a row in the upload bucket table, or null when the file has no bucket.
         */
        public static final String BUCKET_ID = "bucketId";
        /**
         * Holds an upload status enum constant's name, which is read back with valueOf, so
         * renaming a constant breaks rows already stored.
         */
        public static final String FILE_UPLOAD_STATUS = "fileUploadStatus";
        public static final String VIDEO_ID = "videoId";
        public static final String VIDEO_NAME = "videoName";
        public static final String UPLOAD_PROGRESS = "uploadProgress";
    }
}
