/*
 * Holds the credentials, session cookies and file descriptor for a single upload as an immutable
 * Serializable value. Every field is final and set once by the constructor, so an instance can be
 * passed along but never updated in place.
 */
package com.gartalin.uploader.video;

import com.gartalin.uploader.model.FileType;

import java.io.Serializable;

public class FileUploadIntent implements Serializable{

    private final String sessionId;
    private final String sessionSSO;
    private final FileType fileType;
    private final String username;
    private final String password;

    /**
     * The SSO session comes before the plain session ID here, the reverse of the field order, and
     * both are Strings, so swapped arguments would not be caught by the compiler.
     */
    public FileUploadIntent(String username, String password, String sessionSSO, String sessionId, FileType fileType) {
        this.username = username;
        this.password = password;
        this.sessionId = sessionId;
        this.sessionSSO = sessionSSO;
        this.fileType = fileType;
    }

    public String getUsername() {
        return username;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getPassword() {
        return password;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionSSO() {
        return sessionSSO;
    }
}
