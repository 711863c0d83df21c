/*
 * Forwards upload-progress broadcasts to JavaScript as onUploadProgress events carrying the
 * intent's string data. When the attached FileType reports UPLOADING, it also records that state
 * and its bucket in the shared queue. Runtime errors from either step are logged instead of
 * leaving onReceive.
 */
package com.gartalin.uploader.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.gartalin.uploader.UploaderModule;

public class LocalBroadcastReceiver extends BroadcastReceiver {

    private ReactContext reactContext;
    private final UploaderModule uploader;

    public LocalBroadcastReceiver(ReactContext reactContext, UploaderModule uploader) {
        this.uploader = uploader;
        this.reactContext = reactContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getStringExtra(Constants.BROADCAST_INTENT_DATA_NAME);
        FileType file = (FileType) intent.getSerializableExtra(Constants.UPLOADED_FILE_INDEX);

        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(Constants.UPLOAD_PROGRESS_EVENT_NAME, data);
            // A missing file extra raises a NullPointerException here, which the catch below logs;
            // by then the progress event has already been emitted.
            if(file.getUploadStatus().equals(FileUploadStatus.UPLOADING)) {
                QueueHolder queue = QueueHolder.getInstance();
                queue.fileIsUploading(file.getID(), file.getUploadBucket(), uploader.getDbHelper(), uploader.getBucketDbHelper());
            }
        } catch(RuntimeException e) {
            Log.e("Context error", e.getLocalizedMessage());
        }
    }

}
