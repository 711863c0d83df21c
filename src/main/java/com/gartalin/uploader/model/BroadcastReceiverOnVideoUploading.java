/*
 * Receives the broadcast sent when a file starts uploading and passes its ID and upload bucket to
 * the shared queue. The queue marks the file UPLOADING in memory and in the database, and stores
 * the bucket row when that bucket was not loaded from the database.
 */
package com.gartalin.uploader.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartalin.uploader.UploaderModule;

public class BroadcastReceiverOnVideoUploading extends BroadcastReceiver {

    private final UploaderModule uploader;

    public BroadcastReceiverOnVideoUploading(UploaderModule uploader) {
        this.uploader = uploader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FileType uploaded = (FileType) intent.getSerializableExtra(Constants.UPLOADED_FILE_INDEX);
        QueueHolder queue = QueueHolder.getInstance();
        queue.fileIsUploading(uploaded.getID(), uploaded.getUploadBucket(), uploader.getDbHelper(), uploader.getBucketDbHelper());
    }

}
