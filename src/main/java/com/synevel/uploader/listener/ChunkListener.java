package com.synevel.uploader.listener;

/**
 * Reports each chunk's outcome and each retry with its cause.
 */
public interface ChunkListener {
    void notifyChunkCompleted(int chunkIndex, boolean isSuccess);

    void retrying(int chunkIndex, Throwable throwable);
}
