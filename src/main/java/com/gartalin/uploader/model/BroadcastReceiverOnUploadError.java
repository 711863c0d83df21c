/*
 * Handles an upload-failure broadcast. It marks the failed file as ERROR_ON_UPLOAD in the shared
 * queue and the database. Then, if the continuousUpload preference is on and the uploader reports
 * a good connection, it starts the next ready file. The file ID arrives as a string extra, unlike
 * the completion receiver, which reads a serialized FileType.
 */
package com.gartalin.uploader.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.gartalin.uploader.UploaderModule;

import java.io.IOException;

public class BroadcastReceiverOnUploadError extends BroadcastReceiver {

    private final ReactApplicationContext reactContext;
    private final UploaderModule uploader;

    public BroadcastReceiverOnUploadError(ReactApplicationContext reactContext, UploaderModule uploader) {
        this.reactContext = reactContext;
        this.uploader = uploader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The failed file's status is written before any next upload is considered. A missing ID,
        // or one not in the queue, leaves the queue untouched.
        this.notifyQueueLoader(intent.getStringExtra(Constants.UPLOADED_FILE_INDEX));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(reactContext);
        // The preference defaults to false, so uploads continue only after Configuration.store has
        // saved it as true.
        boolean uploadContinuously = prefs.getBoolean("continuousUpload", false);

        if (uploadContinuously && this.uploader.isGoodConnectionType()) {
            uploader.uploadFirstReadyFile();
        }

    }

    private void notifyQueueLoader(String fileId) {
        try {
            QueueHolder.getInstance().fileUploadError(fileId, this.uploader.getDbHelper());
        } catch (IOException e) {
        }
    }

}
