/*
 * Turns per-write notifications into throttled progress reports. On every listenerFrequency-th
 * call it adds the calls counted so far to the chunk's start offset and divides by the total
 * length, which gives a ratio from 0 to 1. resetChunkCounter must run between chunks so the
 * counter covers only the current chunk.
 */
package com.synevel.uploader.listener;

import com.synevel.uploader.chunker.Chunker;

public final class UploadProgressListener implements UploadListener {
    private final UploadPercentageListener listener;
    private final Chunker chunker;
    private final long totalFileLength;
    private final int listenerFrequency;
    private int counter;

    public UploadProgressListener(final UploadPercentageListener onProgress, final Chunker chunker, final long totalFileLength, final int listenerFrequency) {
        this.listener = onProgress;
        this.chunker = chunker;
        this.totalFileLength = totalFileLength;
        this.listenerFrequency = listenerFrequency;
    }

    public final void notifyBytesWritten(int chunkIndex, int byteCount) {
        // Counts calls, not byteCount, so it equals bytes only while each call reports a single
        // byte.
        this.counter++;
        // listenerFrequency must be nonzero or the modulo throws ArithmeticException.
        if (this.counter % listenerFrequency == 0) {
            // Example: chunkSize 4, chunkIndex 2, counter 2, total 10 gives (8 + 2) / 10 = 0.8.
            final float progressInPercents = (float) (chunker.getTotalBytesAt(chunkIndex) + this.counter) / (float) totalFileLength;
            this.listener.receiveProgress(progressInPercents);
        }
    }

    public void resetChunkCounter() {
        this.counter = 0;
    }
}
