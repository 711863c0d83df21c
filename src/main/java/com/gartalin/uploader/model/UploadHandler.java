/*
 * Callback that QueueHolder.uploadNextFile uses to start uploading one file. It receives the file
 * and its position in the queue's iteration order.
 */
package com.gartalin.uploader.model;

public interface UploadHandler {
    void upload(FileType file, int queueIndex);
}
