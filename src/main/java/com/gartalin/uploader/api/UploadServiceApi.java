/*
 * Declares the two upload steps, starting an upload and sending its chunks, each taking the file
 * and a video resource manager and able to fail.
 */
package com.gartalin.uploader.api;

import com.gartalin.uploader.model.ChunkedUploadException;
import com.gartalin.uploader.model.FileType;
import com.gartalin.uploader.video.VideoWebResourceManager;

import java.io.IOException;

public interface UploadServiceApi {

    public void startUpload(FileType fileType, VideoWebResourceManager videoWebResourceManager) throws IOException, ChunkedUploadException;

    public void uploadChunks(FileType fileType, VideoWebResourceManager videoWebResourceManager) throws IOException, ChunkedUploadException;
}
