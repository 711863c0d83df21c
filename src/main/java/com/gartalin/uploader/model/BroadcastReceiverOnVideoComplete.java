/*
 * Handles an upload-complete broadcast that carries a serialized FileType. The shared queue marks
 * the file UPLOADED and saves that status. The local video is then deleted if the
 * deleteVideoAfterUpload preference is on. Finally, the next ready file is started when
 * continuousUpload is on and the connection is good.
 */
package com.gartalin.uploader.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.gartalin.uploader.UploaderModule;

import java.io.File;
import java.io.IOException;

public class BroadcastReceiverOnVideoComplete extends BroadcastReceiver {

    private final ReactApplicationContext reactContext;
    private final UploaderModule uploader;

    public BroadcastReceiverOnVideoComplete(ReactApplicationContext reactContext, UploaderModule uploader) {
        this.reactContext = reactContext;
        this.uploader = uploader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FileType uploaded = (FileType) intent.getSerializableExtra(Constants.UPLOADED_FILE_INDEX);
        this.notifyQueueLoader(uploaded);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(reactContext);
        boolean deleteVideoAfterUpload = prefs.getBoolean("deleteVideoAfterUpload", false);
        boolean uploadContinuously = prefs.getBoolean("continuousUpload", false);

        if (deleteVideoAfterUpload) {
            this.deleteFile(uploaded.getFile());
        }

        if (uploadContinuously && this.uploader.isGoodConnectionType()) {
            uploader.uploadFirstReadyFile();
        }

    }

    /**
     * Tries up to three ways to remove the video: the plain path, then the canonical path, then
     * the app-private file of the same name through the context. Each fallback runs only when the
     * earlier step left the file in place. Afterwards the media scanner rescans the path so media
     * listings can drop the entry.
     */
    private void deleteFile(File videoFile) {
        Log.w("WMT-Del", "AbsolutePath " + videoFile.getAbsolutePath());
        videoFile.delete();
        if(videoFile.exists()){
            try {
                videoFile.getCanonicalFile().delete();
                Log.w("WMT-Del", "Deleting canonical file");
            } catch(Exception e){
                // A failure to resolve or delete the canonical path is only logged, and the
                // context fallback below is still tried.
                Log.w("WMT-Del", e.getMessage());
            }
            if(videoFile.exists()){
                this.reactContext.deleteFile(videoFile.getName());
                Log.w("WMT-Del", "Deleting context file");
            }
        }

        MediaScannerConnection.scanFile(
                this.reactContext,
                new String[] {videoFile.getAbsolutePath()}, null, null);
    }

    private void notifyQueueLoader(FileType file) {
        try {
            QueueHolder.getInstance().fileUploadCompleted(file, this.uploader.getDbHelper());
        } catch (IOException e) {
        }
    }

}
