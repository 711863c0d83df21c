/*
 * Splits content into indexed byte chunks and gives each chunk's starting byte offset.
 */
package com.synevel.uploader.chunker;

public interface Chunker {
    byte[] getChunk(int index);

    int getNumberOfChunks();

    long getTotalBytesAt(int index);
}
