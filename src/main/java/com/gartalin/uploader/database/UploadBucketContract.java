/*
 * Names the upload bucket table and its columns for UploadBucketDbHelper, which keeps that table
 * in the same database file as FileDbHelper.
 */
package com.gartalin.uploader.database;

import android.provider.BaseColumns;

public final class UploadBucketContract {
	// To prevent accidental instantiation
	private UploadBucketContract() {
	}

	// Table contents
	public static class BucketEntry implements BaseColumns {
		public static final String TABLE_NAME = "uploadBucket";
		public static final String KEY = "key";
		public static final String ACCESS_KEY_ID = "accessKeyId";
		public static final String BUCKET = "bucket";
		public static final String ENDPOINT = "endpoint";
		public static final String POLICY = "policy";
		public static final String SIGNATURE = "signature";
		/**
		 * Unlike the other columns, this one is stored as INTEGER and read with getInt.
		 */
		public static final String UPLOAD_ID = "uploadId";
		public static final String UPLOAD_URL = "uploadUrl";
	}
}
