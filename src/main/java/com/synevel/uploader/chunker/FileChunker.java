/*
 * Reads a file in fixed-size chunks using random access. The file length and the chunk count are
 * captured once, in the constructor, and later calls rely on them. Each getChunk call reopens the
 * file and reads the range that starts at index times chunkSize and spans that chunk's size.
 */
package com.synevel.uploader.chunker;

import java.io.File;
import java.io.RandomAccessFile;

public class FileChunker implements Chunker {
    private final int chunkSize;
    private int numberOfChunks;
    private long contentLength;
    private File file;

    public FileChunker(final File file, final int chunkSize) {
        this.chunkSize = chunkSize;
        this.file = file;
        this.contentLength = file.length();
        this.numberOfChunks = calculateNumberOfChunks(this.contentLength, chunkSize);
    }

    /**
     * Ceiling division: 10 bytes with chunkSize 4 gives div 2 and remainder 2, so 3 chunks; an
     * empty file gives 0 chunks.
     */
    private int calculateNumberOfChunks(final long contentLength, final int chunkSize) {
        final int div = (int) (contentLength / chunkSize);
        return contentLength % chunkSize > 0 ? div + 1 : div;
    }

    public byte[] getChunk(final int index) {
        // Indices at or beyond the count return null instead of throwing.
        if (index >= numberOfChunks) {
            return null;
        }

        final long startPosition = getTotalBytesAt(index);
        final long endPosition = startPosition + chunkSizeAt(index);

        return readBytes(startPosition, endPosition);
    }

    /**
     * With 10 bytes and chunkSize 4, index 2 is last and gets 10 % 4 = 2 bytes; indices 0 and 1
     * get 4.
     */
    private int chunkSizeAt(final int index) {
        // The last chunk only holds the remainder when the length is not a multiple of the chunk size
        return isLastChunk(index) && contentLength % chunkSize != 0 ? (int) (contentLength % chunkSize) : chunkSize;
    }

    private boolean isLastChunk(final int index) {
        return index == numberOfChunks - 1;
    }

    public long getTotalBytesAt(int index) {
        // Casting to long before multiplying keeps offsets past the int range from overflowing.
        return (long) chunkSize * index;
    }

    private byte[] readBytes(final long startPosition, final long endPosition) {
        final byte[] data;
        // A fresh read-only handle per call, closed by try-with-resources even when the read
        // fails.
        try (final RandomAccessFile random = new RandomAccessFile(this.file, "r")) {
            final int contentSize = (int) (endPosition - startPosition);
            data = new byte[contentSize];
            random.seek(startPosition);
            random.readFully(data, 0, contentSize);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return data;
    }

    public int getNumberOfChunks() {
        return numberOfChunks;
    }
}
