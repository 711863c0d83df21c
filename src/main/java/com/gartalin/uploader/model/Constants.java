/*
 * Shared string names for the broadcast actions, the intent extra keys and the JavaScript progress
 * event used by the receivers and the React Native event emitter.
 */
package com.gartalin.uploader.model;

public class Constants {

    public static final String UPLOAD_PROGRESS_EVENT_NAME = "onUploadProgress";
    public static final String BROADCAST_NAME = "reactBackgroundEvent";
    public static final String CHUNK_PROGRESS = "chunkProgressEvent";
    public static final String BROADCAST_INTENT_DATA_NAME = "onProgressData";
    /**
     * Key of the intent extra that holds a serialized FileType or, for upload errors, the file ID
     * string.
     */
    public static final String UPLOADED_FILE_INDEX = "uploadedFileIndex";
    public static final String ON_VIDEO_COMPLETE = "onFileCompleted";
    public static final String ON_UPLOAD_ERROR = "onUploadError";
    public static final String ON_VIDEO_IS_UPLOADING = "onVideoIsUploading";

}
