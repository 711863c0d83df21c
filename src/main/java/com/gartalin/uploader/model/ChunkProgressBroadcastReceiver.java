/*
 * Receives chunk-progress broadcasts carrying a serialized FileType and copies its current chunk
 * index into the shared queue's entry for that ID. The queue then saves the entry with its status
 * unchanged and ignores unknown IDs.
 */
package com.gartalin.uploader.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartalin.uploader.UploaderModule;

public class ChunkProgressBroadcastReceiver extends BroadcastReceiver {

    private final UploaderModule uploader;

    public ChunkProgressBroadcastReceiver(UploaderModule uploader) {
        this.uploader = uploader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FileType uploaded = (FileType) intent.getSerializableExtra(Constants.UPLOADED_FILE_INDEX);
        QueueHolder queue = QueueHolder.getInstance();
        queue.updateCurrentChunk(uploaded.getID(), uploaded.getCurrentChunk(), uploader.getDbHelper());
    }

}
