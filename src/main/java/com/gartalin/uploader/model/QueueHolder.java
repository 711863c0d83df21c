/*
 * Process-wide in-memory upload queue keyed by file ID, mirrored into the database through
 * FileDbHelper and UploadBucketDbHelper. reloadQueue replaces the map with rows read from the
 * database. The broadcast receivers then move entries to UPLOADING, UPLOADED or ERROR_ON_UPLOAD,
 * and each change is written to the database right after the in-memory update. uploadNextFile
 * hands the first QUEUED_FOR_UPLOAD entry to an UploadHandler. The status and chunk update methods
 * ignore a null or unknown ID, while the delete methods require a queued ID.
 */
package com.gartalin.uploader.model;

import android.util.Log;

import com.gartalin.uploader.database.FileDbHelper;
import com.gartalin.uploader.database.UploadBucketDbHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QueueHolder {
    /**
     * Starts as a HashMap, but reloadQueue swaps in the map returned by the database helper; that
     * map's iteration order decides which queued file uploadNextFile picks.
     */
    private Map<String, FileType> queue = new HashMap<>();
    private static QueueHolder instance;
    /**
     * Cached flag; isUploading(dbHelper) overwrites it from the database on every call, so the
     * in-memory value is only a snapshot.
     */
    private boolean isUploading = false;

    public static QueueHolder getInstance() {
        if(instance == null) {
            instance = new QueueHolder();
        }
        return instance;
    }

    /**
     * A second file with the same ID replaces the first.
     */
    public void addToQueue(FileType file) {
        this.queue.put(file.getID(), file);
    }

    public int queueSize() {
        return queue.size();
    }


    /**
     * i is the matching entry's position in iteration order and is passed as queueIndex; if the
     * third entry is the first queued one, upload receives 2. At most one file is started per
     * call, and nothing happens if none is queued. This method does not change the entry's status
     * itself.
     */
    public void uploadNextFile(UploadHandler uploadHandler) {
        int i = 0;
        for (Map.Entry<String, FileType> entry : queue.entrySet()) {
            FileType current = entry.getValue();
            Log.w("synevel", "File is not null in queue: "+current);
            if(FileUploadStatus.QUEUED_FOR_UPLOAD.equals(current.getUploadStatus())) {
                setUploading(true);
                Log.w("synevel", "Delegating upload service for the upload of: "+current);
                uploadHandler.upload(current, i);
                break;
            }
            i++;
        }
    }

    /**
     * The broadcast's FileType is used only for its ID and video ID; the queued entry is the
     * object that is updated and saved.
     */
    public void fileUploadCompleted(FileType file, FileDbHelper dbHelper) throws IOException {
        if(file != null && queue.get(file.getID()) != null) {
            FileType current = queue.get(file.getID());
            current.closeReader();
            setUploading(false);
            current.setVideoId(file.getVideoId());
            current.setUploadStatus(FileUploadStatus.UPLOADED);
            dbHelper.updateStatus(current, FileUploadStatus.UPLOADED);
        }
    }

    public void fileUploadError(String fileId, FileDbHelper dbHelper) throws IOException {
        if(fileId != null && queue.get(fileId) != null) {
            FileType current = queue.get(fileId);
            setUploading(false);
            current.closeReader();
            current.setUploadStatus(FileUploadStatus.ERROR_ON_UPLOAD);
            dbHelper.updateStatus(current, FileUploadStatus.ERROR_ON_UPLOAD);
        }
    }

    /**
     * Refreshes the flag from dbHelper.areFilesUploading before returning it.
     */
    public boolean isUploading(FileDbHelper dbHelper) {
        this.setUploading(dbHelper.areFilesUploading());
        return this.isUploading;
    }

    private void setUploading(boolean uploading) {
        this.isUploading = uploading;
    }

    /**
     * On FileNotFoundException the previous queue is kept and only a warning is logged.
     */
    public void reloadQueue(FileDbHelper helper, UploadBucketDbHelper bucketHelper){
        try {
            this.queue = helper.readAllFiles(bucketHelper);
        } catch (FileNotFoundException e) {
            Log.w("UploadModule", "Error loading the queue from the local database");
        }
    }

    /**
     * fileId must be a queued ID, because its entry is read to find the bucket row to delete.
     */
    public void deleteEntry(String fileId, FileDbHelper fileDbHelper, UploadBucketDbHelper bucketHelper) {
        // The entry is removed from memory before its database row. The bucket row is deleted only
        // if the entry has a bucket.
        FileType fileToDelete = queue.get(fileId);
        queue.remove(fileId);
        fileDbHelper.deleteEntry(fileId);
        if(fileToDelete.getUploadBucket() != null) {
            bucketHelper.deleteEntry(fileToDelete.getUploadBucket().getID());
        }
    }

    public Map<String, FileType> getQueue() {
        return queue;
    }

    /**
     * Puts the entry back to QUEUED_FOR_UPLOAD so uploadNextFile can pick it again.
     */
    public void retryFileUpload(String fileId, FileDbHelper fileDbHelper) {
         this.updateState(fileId, FileUploadStatus.QUEUED_FOR_UPLOAD.name(), fileDbHelper);
    }

    /**
     * Resets entries in UPLOADING or PREPARING_FOR_UPLOAD back to QUEUED_FOR_UPLOAD, database
     * first and then memory, so uploadNextFile can pick them again.
     */
    public void setUploadingIntoQueue(FileDbHelper fileDbHelper) {
        for (Map.Entry<String, FileType> entry : queue.entrySet()) {
            if(FileUploadStatus.UPLOADING.equals(entry.getValue().getUploadStatus()) || FileUploadStatus.PREPARING_FOR_UPLOAD.equals(entry.getValue().getUploadStatus())) {
                fileDbHelper.updateStatus(entry.getValue(), FileUploadStatus.QUEUED_FOR_UPLOAD);
                entry.getValue().setUploadStatus(FileUploadStatus.QUEUED_FOR_UPLOAD);
            }
        }
    }

    /**
     * A bucket not flagged as loaded from the database is inserted as a new row; one flagged as
     * loaded is not inserted again.
     */
    public void fileIsUploading(String fileId, UploadBucket bucket, FileDbHelper dbHelper, UploadBucketDbHelper bucketDbHelper) {
        if(fileId != null && queue.get(fileId) != null) {
            FileType current = queue.get(fileId);
            setUploading(false);
            current.setUploadBucket(bucket);
            current.setUploadStatus(FileUploadStatus.UPLOADING);
            if(!current.getUploadBucket().isLoadedFromDb()) {
                bucketDbHelper.insertEntry(bucket);
            }
            dbHelper.updateStatus(current, FileUploadStatus.UPLOADING);
        }
    }

    /**
     * Only the chunk index changes in memory; the entry is then resaved with its current status.
     */
    public void updateCurrentChunk(String fileId, int chunk, FileDbHelper dbHelper) {
        if(fileId != null && queue.get(fileId) != null) {
            FileType current = queue.get(fileId);
            setUploading(false);
            current.setCurrentChunk(chunk);
            dbHelper.updateStatus(current, current.getUploadStatus());
        }
    }

    /**
     * state is upper-cased before lookup, so "uploaded" maps to UPLOADED. A name with no matching
     * constant makes valueOf throw IllegalArgumentException before anything changes.
     */
    public void updateState(String fileId, String state, FileDbHelper fileDbHelper) {
        if(fileId != null && queue.get(fileId) != null) {
            FileType current = queue.get(fileId);
            FileUploadStatus newStatus = FileUploadStatus.valueOf(state.toUpperCase());
            current.setUploadStatus(newStatus);
            fileDbHelper.updateStatus(current, newStatus);
        }
    }

    /**
     * The path is read before deleteEntry removes the entry, so it can still be returned. An
     * unknown ID throws a NullPointerException here, before anything is deleted.
     */
    public String fullyDeleteEntry(String fileId, FileDbHelper fileDbHelper, UploadBucketDbHelper bucketDbHelper) throws FileNotFoundException {
        String filePath = this.queue.get(fileId).getFilePath();
        this.deleteEntry(fileId, fileDbHelper, bucketDbHelper);
        return filePath;
    }

}
