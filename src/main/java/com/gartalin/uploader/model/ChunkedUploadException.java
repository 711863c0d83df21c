/*
 * Checked error raised when reading a chunk fails, carrying the FileType whose read failed so
 * callers can act on that file.
 */
package com.gartalin.uploader.model;

public class ChunkedUploadException extends Throwable {

    private final FileType file;

    public ChunkedUploadException(String message, FileType file) {
        super(message);
        this.file = file;
    }

    public FileType getFile() {
        return file;
    }
}
