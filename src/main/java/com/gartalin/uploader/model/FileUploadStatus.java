/*
 * Upload lifecycle states; their names are sent to JavaScript by FileType.toWritableMap and parsed
 * back by QueueHolder.updateState.
 */
package com.gartalin.uploader.model;

public enum FileUploadStatus {
    UPLOADING,
    UPLOADED,
    ERROR_ON_UPLOAD,
    QUEUED_FOR_UPLOAD,
    PREPARING_FOR_UPLOAD,
    DELETED,
    TRANSCODED,
    ERROR,
    ERROR_VIDEO_DELETED,
    REJECTED
}
