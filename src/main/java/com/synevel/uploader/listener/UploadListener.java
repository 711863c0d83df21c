/*
 * Callback for bytes written while a given chunk is being sent.
 */
package com.synevel.uploader.listener;

public interface UploadListener {
    void notifyBytesWritten(int chunkIndex, int size);
}
