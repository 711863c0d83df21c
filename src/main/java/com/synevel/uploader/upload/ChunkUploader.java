/*
 * Uploads one chunk's bytes with its index, the chunk count, the file name and credentials.
 */
package com.synevel.uploader.upload;

import com.synevel.uploader.listener.UploadListener;

import java.util.Map;

public interface ChunkUploader {
    void upload(final UploadListener uploadListener,
                final byte[] data, final int chunkIndex, final int numberOfChunks, final String originalFileName,
                final Map<String, Object> s3Docs);
}
