/*
 * Uploads a file as numbered chunks in order, reading each one from the Chunker and sending it
 * through the ChunkUploader, with up to three tries per chunk. Optional listeners receive
 * progress, retry notices and per-chunk completion; both are set through fluent adders before
 * upload is called.
 */
package com.synevel.uploader;

import com.synevel.uploader.chunker.Chunker;
import com.synevel.uploader.listener.ChunkListener;
import com.synevel.uploader.listener.UploadPercentageListener;
import com.synevel.uploader.listener.UploadProgressListener;
import com.synevel.uploader.upload.ChunkUploader;

import java.util.Map;

public class Uploader {
    private final Chunker chunker;
    private final ChunkUploader chunkUploader;
    private UploadProgressListener uploadListener;
    private ChunkListener chunkListener;

    public Uploader(ChunkUploader chunkUploader, Chunker chunker) {
        this.chunker = chunker;
        this.chunkUploader = chunkUploader;
    }


    public void upload(String originalFileName, Map<String, Object> customParams) {
        this.resumeFromChunk(0, originalFileName, customParams);
    }

    /**
     * Starts at chunkNumber, so a value at or past the chunk count does nothing. Each chunk is
     * read once and reused across retries. Only RuntimeException triggers a retry. After each
     * failure the loop waits attempt seconds (1, 2, then 3), and the 3-second wait happens before
     * the third failure is rethrown. Once a chunk fails three times, later chunks are not
     * attempted.
     */
    public void resumeFromChunk(int chunkNumber, String originalFileName, Map<String, Object> customParams) {
        int maxAttempts = 3;
        int totalChunks = chunker.getNumberOfChunks();
        for (int index = chunkNumber; index < totalChunks; index++) {
            int attempt = 0;

            RuntimeException exceptionToThrow = null;
            byte[] chunk = chunker.getChunk(index);

            while (attempt < maxAttempts) {
                try {
                    if (uploadListener != null) {
                        uploadListener.resetChunkCounter();
                    }
                    chunkUploader.upload(uploadListener, chunk, index, totalChunks, originalFileName, customParams);
                    break;
                } catch (RuntimeException ex) {
                    exceptionToThrow = ex;
                    attempt++;
                    if (chunkListener != null) {
                        chunkListener.retrying(index, exceptionToThrow);
                    }
                    try {
                        Thread.sleep(attempt * 1000);
                    } catch (InterruptedException ignored) {}
                }
            }
            // attempt reaches maxAttempts only when every try failed, and exceptionToThrow then
            // holds the last failure.
            if (attempt == maxAttempts) {
                throw exceptionToThrow;
            } else {
                if (chunkListener != null) {
                    // The second argument flags the final chunk; for example, index 4 of 5 chunks
                    // passes true.
                    chunkListener.notifyChunkCompleted(index, index == totalChunks - 1);
                }
            }
        }
    }



    /**
     * The progress listener is built from the chunker passed here, which may differ from the one
     * given to the constructor; calling this again replaces the previous listener.
     */
    public Uploader addListener(UploadPercentageListener listener, Chunker chunker, long totalBytes, int chunkSize) {
        uploadListener = new UploadProgressListener(listener, chunker, totalBytes, chunkSize);
        return this;
    }

    public Uploader addChunkListener(ChunkListener chunkListener) {
        this.chunkListener = chunkListener;
        return this;
    }
}
