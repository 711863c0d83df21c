package com.gartalin.uploader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.gartalin.uploader.api.UploadServiceApi;
import com.gartalin.uploader.database.FileDbHelper;
import com.gartalin.uploader.database.UploadBucketDbHelper;
import com.gartalin.uploader.model.ChunkedUploadException;
import com.gartalin.uploader.model.Constants;
import com.gartalin.uploader.model.FileType;
import com.gartalin.uploader.model.FileUploadStatus;
import com.gartalin.uploader.video.FileUploadIntent;
import com.gartalin.uploader.video.VideoWebResourceManager;
import com.synevel.uploader.Uploader;
import com.synevel.uploader.chunker.FileChunker;
import com.synevel.uploader.listener.ChunkListener;
import com.synevel.uploader.listener.UploadPercentageListener;
import com.synevel.uploader.upload.HTTPChunkUploader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Background worker that uploads one file per enqueued intent and reports state through local
 * broadcasts, which UploaderModule's receivers handle.
 */
public class UploadService extends JobIntentService implements UploadServiceApi {

    final Handler mHandler = new Handler();

    /**
     * Every enqueue uses this id, and JobIntentService hands enqueued intents to onHandleWork one
     * at a time.
     */
    static final int JOB_ID = 1000;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UploadService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.w("synevel", "Starting the upload");
        // Lets the system interrupt the running upload when it stops the job; onStopCurrentWork
        // then puts the interrupted entries back in the queue.
        this.setInterruptIfStopped(true);
        FileUploadIntent fileUploadIntent = (FileUploadIntent) intent.getSerializableExtra("fileUploadIntent");
        FileType file = fileUploadIntent.getFileType();
        FileDbHelper fileDbHelper = new FileDbHelper(this);
        try {
            // Re-reads the file from the database, because the intent holds a serialized copy
            // whose status and chunk may be stale.
            file = fileDbHelper.getFileById(file.getID(), new UploadBucketDbHelper(this));
            if (file == null) {
                return;
            }
            // Only a file still marked PREPARING_FOR_UPLOAD is uploaded; otherwise the intent is
            // dropped without any event.
            if (!file.getUploadStatus().equals(FileUploadStatus.PREPARING_FOR_UPLOAD)) {
                return;
            }

            startUpload(file, new VideoWebResourceManager(
                    fileUploadIntent.getSessionId(),
                    fileUploadIntent.getSessionSSO(),
                    this,
                    fileUploadIntent.getUsername(),
                    fileUploadIntent.getPassword(),
                    file));

        } catch (IOException ex) {
            // file is the database copy if the lookup succeeded, else the copy from the intent.
            processError(ex, file);
        } catch (ChunkedUploadException ex) {
            // The exception carries the file it failed on, which may be the newly created video
            // rather than the original.
            processError(ex, ex.getFile());
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        try {

            // A FileNotFoundException here is swallowed so the stop still completes.
            new FileDbHelper(this).updateStateToQueued(
                    new UploadBucketDbHelper(this));

        } catch (FileNotFoundException exception) {

        }
        // The default return value tells JobIntentService to reschedule the stopped work.
        return super.onStopCurrentWork();
    }

    /**
     * Starts the upload of the given file. If the file has no upload bucket yet, a new video
     * is created through the VideoWebResourceManager first, after which the chunks are uploaded.
     *
     * @param file         video file to upload
     * @param videoManager an instance on which to create a video on the API
     * @throws IOException  in case of file IO error.
     * @throws ChunkedUploadException in case the file is missing, authentication fails or the upload fails.
     */
    @Override
    public void startUpload(@NonNull final FileType file,
                            @NonNull final VideoWebResourceManager videoManager) throws IOException, ChunkedUploadException {

        if (file.getFile() == null) {
            // ERROR_VIDEO_DELETED is sent first; the exception then reaches processError, which
            // sends ERROR_ON_UPLOAD for the same file.
            fileUploadError(file, FileUploadStatus.ERROR_VIDEO_DELETED);
            throw new ChunkedUploadException("File does not exist on device.", file);
        }

        FileType fileForUpload = file;
        //Check if there is an already New video created for the used file
        if (file.getUploadBucket() == null) {
            // With no upload bucket, a new video is created on the API and the returned FileType
            // is used from here on; null means authentication failed.
            fileForUpload = createNewVideoForUpload(videoManager);
        }
        if (fileForUpload == null) throw new ChunkedUploadException("Could not authenticate", file);

        fileIsUploading(fileForUpload);
        // Progress goes out at 0.01 before any chunk and at 1.0 after completion.
        triggerProgressEvent(0.01, fileForUpload);
        uploadChunks(fileForUpload, videoManager);

    }

    /**
     * Creates a new video on the API, authenticating first if the session is not active.
     *
     * @param videoManager an instance that holds credentials enabling uploading capability.
     * @return the created video, or null if authentication failed.
     * @throws IOException  in case of IO error.
     * @throws ChunkedUploadException in case of transport error.
     */
    @Nullable
    private FileType createNewVideoForUpload(@NonNull final VideoWebResourceManager videoManager) throws IOException, ChunkedUploadException {

        Log.w("synevel", "Creating new video to upload");

        Log.w("synevel", "Check if session is active");
        //Authenticate user
        if (!videoManager.isLoggedIn()) {
            Log.w("synevel", "authenticate user");
            if (!videoManager.authenticate()) {
                // A failed authenticate() returns null, which startUpload reports as "Could not
                // authenticate".
                return null;
            }
        }

        Log.w("synevel", "create new video object to api");
        return videoManager.createVideo();
    }

    @Override
    public void uploadChunks(@NonNull FileType fileForUpload,
                             @NonNull VideoWebResourceManager videoManager) throws ChunkedUploadException {
        HTTPChunkUploader uploader = new HTTPChunkUploader();
        // Chunks are FileType.CHUNK_SIZE (5 MiB); a 12 MiB file gives three chunks of 5, 5 and 2 MiB.
        FileChunker chunker = new FileChunker(fileForUpload.getFile(), FileType.CHUNK_SIZE);

        Uploader vUploader = new Uploader(uploader, chunker);
        vUploader.addChunkListener(new ChunkListenerImpl(fileForUpload));

        UploadListenerImpl listener = new UploadListenerImpl(fileForUpload);
        try {
            vUploader.addListener(listener, chunker, fileForUpload.getFile().length(), UploadListenerImpl.FREQUENCY);

            WritableMap inputBucketMap = fileForUpload.getUploadBucket().toWritableMap();
            // Chunk 0 means a fresh upload; any other value resumes from the chunk that
            // ChunkListenerImpl last recorded, with the same bucket map.
            if (fileForUpload.getCurrentChunk() == 0) {
                vUploader.upload(fileForUpload.getFileExtension(), inputBucketMap.toHashMap());
            } else {
                vUploader.resumeFromChunk(
                        fileForUpload.getCurrentChunk(),
                        fileForUpload.getFileExtension(),
                        inputBucketMap.toHashMap());
            }

            // Reached only after every chunk call returns; any failure, including from
            // completeUpload, is rethrown tied to this file so onHandleWork can mark it failed.
            completeUpload(videoManager, fileForUpload);
        } catch (Exception ex) {
            throw new ChunkedUploadException(ex.getLocalizedMessage(), fileForUpload);
        }
    }

    private class ChunkListenerImpl implements ChunkListener {

        private final FileType file;

        public ChunkListenerImpl(@NonNull FileType file) {
            this.file = file;
        }

        @Override
        public void notifyChunkCompleted(final int currentChunk, boolean isLastChunk) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(UploadService.this);
            final Intent intent = new Intent(Constants.CHUNK_PROGRESS);
            intent.putExtra(Constants.UPLOADED_FILE_INDEX, file);
            // The extra holds a reference to file, and LocalBroadcastManager delivers in-process
            // without serializing, so the receiver sees this chunk index too.
            file.setCurrentChunk(currentChunk);
            localBroadcastManager.sendBroadcast(intent);

        }

        @Override
        public void retrying(int chunkId, Throwable e) {
            // Only logs; retrying the chunk is left to the uploader.
            Log.e("synevel",
                    "chunk upload error at chunk " + chunkId + " , the chunk will be retried.", e);
        }
    }

    private class UploadListenerImpl implements UploadPercentageListener {
        private final FileType file;
        public static final int FREQUENCY = 100000;

        public UploadListenerImpl(@NonNull final FileType file) {
            this.file = file;
        }

        @Override
        public void receiveProgress(float percentage) {
            triggerProgressEvent(percentage, file);

        }
    }

    /**
     * Notifies the VideoWebResourceManager that the upload of the file's bucket is complete
     * and reports full progress.
     *
     * @param videoManager instance that holds credentials enabling uploading capability.
     * @throws IOException  in case of IO error.
     * @throws ChunkedUploadException in case of transport error.
     */
    private void completeUpload(@NonNull final VideoWebResourceManager videoManager,
                                FileType file) throws IOException, ChunkedUploadException {

        // The upload bucket is non-null here because uploadChunks already read it; 1.0 is sent
        // only after onUploadComplete returns.
        videoManager.onUploadComplete(file.getUploadBucket().getUploadId());
        triggerProgressEvent(1.0, file);

    }

    /**
     * Sends a JSON error event with status, reason and a message naming the video and the chunk it
     * stopped at.
     */
    public void processError(@NonNull Throwable error, FileType file) {
        Log.e("synevel", "upload error", error);

        Map<String, String> errorEvent = new HashMap<>();
        errorEvent.put("status", "error");
        errorEvent.put("reason", error.getLocalizedMessage());

        if (file != null) {
            errorEvent.put("message", "Upload failed for video: " + file.getVideoName() + ", at chunk: " + file.getCurrentChunk());
            fileUploadError(file, FileUploadStatus.ERROR_ON_UPLOAD);
        } else {
            errorEvent.put("message", "Upload error");
        }

        // For example {"status":"error","reason":"...","message":"Upload failed for video: a.mp4,
        // at chunk: 3"}.
        JSONObject jsonObjectFinal = new JSONObject(errorEvent);

        triggerEvent(file, jsonObjectFinal.toString());
    }

    /*
     * Process event to react native;
     * */
    public void triggerEvent(FileType file, String data) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final Intent intent = new Intent(Constants.BROADCAST_NAME);
        intent.putExtra(Constants.UPLOADED_FILE_INDEX, file);
        intent.putExtra(Constants.BROADCAST_INTENT_DATA_NAME, data);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void fileUploadCompleted(FileType file) {
        file.setUploadStatus(FileUploadStatus.UPLOADED);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final Intent intent = new Intent(Constants.ON_VIDEO_COMPLETE);
        intent.putExtra(Constants.UPLOADED_FILE_INDEX, file);
        localBroadcastManager.sendBroadcast(intent);

    }

    public void fileIsUploading(FileType file) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final Intent intent = new Intent(Constants.ON_VIDEO_IS_UPLOADING);
        intent.putExtra(Constants.UPLOADED_FILE_INDEX, file);
        file.setUploadStatus(FileUploadStatus.UPLOADING);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void fileUploadError(FileType file, FileUploadStatus fileUploadStatus) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final Intent intent = new Intent(Constants.ON_UPLOAD_ERROR);
        // Unlike the other events, this one carries only the file id, not the FileType.
        intent.putExtra(Constants.UPLOADED_FILE_INDEX, file.getID());
        file.setUploadStatus(fileUploadStatus);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * uploadProgress is 0.01, 1.0 or the listener's percentage.
     */
    public void triggerProgressEvent(double uploadProgress, FileType file) {
        Log.w("WMT UPLOADER", "notifyBytesWritten: bytes written are - " + uploadProgress);

        WritableMap rootWritableMap = Arguments.createMap();
        WritableMap writableMap = file.toWritableMap();
        writableMap.putDouble("uploadProgress", uploadProgress);
        rootWritableMap.putMap("file", writableMap);

        // The payload has the shape {"file":{..., "uploadProgress":0.01}}.
        JSONObject jsonObjectFinal = new JSONObject(rootWritableMap.toHashMap());

        triggerEvent(file, jsonObjectFinal.toString());
    }
}
