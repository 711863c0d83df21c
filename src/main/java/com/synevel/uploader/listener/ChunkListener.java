package com.synevel.uploader.listener;

/**
 * Reports each completed chunk, and whether it was the last, and each retry with its cause.
 */
public interface ChunkListener {
    void notifyChunkCompleted(int chunkIndex, boolean isLastChunk);

    void retrying(int chunkIndex, Throwable throwable);
}
