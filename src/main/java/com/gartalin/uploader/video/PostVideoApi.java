/*
 * Declares calls for signing in, checking whether the session is still valid, and registering a
 * new video; network failures surface as IOException.
 */
package com.gartalin.uploader.video;

import com.gartalin.uploader.model.ChunkedUploadException;
import com.gartalin.uploader.model.FileType;

import java.io.IOException;

interface PostVideoApi {

    boolean authenticate() throws IOException, ChunkedUploadException;

    FileType createVideo() throws IOException, ChunkedUploadException;

    boolean isLoggedIn() throws IOException;
}
