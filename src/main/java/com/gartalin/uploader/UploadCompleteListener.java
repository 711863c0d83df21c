package com.gartalin.uploader;

import com.gartalin.uploader.model.ChunkedUploadException;

import java.io.IOException;

/**
 * Callback run once all chunks of an upload bucket have been sent.
 */
public interface UploadCompleteListener {

    /**
     * Called after the chunks of an upload have been sent.
     * @param uploadId is the id of the upload bucket.
     */
    void onUploadComplete(Integer uploadId) throws IOException, ChunkedUploadException;
}
