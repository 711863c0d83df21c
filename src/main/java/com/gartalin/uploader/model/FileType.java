/*
 * Models one queued video: its path, location, chunk progress, status, server video ID and
 * optional UploadBucket. The file is read in fixed 5 MiB chunks. The chunk count and last-chunk
 * size are computed lazily from the file length, and getNextFileChunk reads the chunk at
 * currentChunk, which is shorter for the last chunk. The File handle is transient and rebuilt from
 * filePath on demand, so it is lost on serialization and dropped by closeReader. toWritableMap
 * turns the state into a map for React Native.
 */
package com.gartalin.uploader.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class FileType implements Serializable {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per chunk; a chunk's byte offset is currentChunk times
     * this.
     */
    public static final int CHUNK_SIZE = 5 * 1024 * 1024;

    private String videoName;
    private Integer currentChunk;
    private double lat;
    private double lng;
    private Integer chunksLength;
    /**
     * Not serialized; loadFileResources recreates it from filePath when it is needed.
     */
    private transient File file;
    /**
     * Bytes in the final partial chunk; stays 0 until countChunksLength runs.
     */
    private int lastChunkSize = 0;
    private FileUploadStatus uploadStatus;
    private String filePath;
    private String videoId;
    private String timestamp;
    private Double uploadProgress = 0.0d;
    private Integer briefId;
    private Boolean newlyRecorded;
    private final Boolean introVideo;

    /**
     * Index inside the upload queue
     */
    private int queueIndex;

    /**
     * The uuid is the uuid of the database rows
     */
    private String _id;

    private UploadBucket uploadBucket;

    public FileType(String filePath, String videoName, Integer currentChunk, double lat, double lng, Integer briefId, Boolean newlyRecorded, Boolean introVideo)
            throws FileNotFoundException {
        // New entries get a random UUID as their row ID and the current local time as their
        // timestamp.
        this(UUID.randomUUID().toString(), filePath, videoName, currentChunk, lat, lng, briefId, newlyRecorded, introVideo, getDateTime());
    }

    /**
     * Status always starts as QUEUED_FOR_UPLOAD here; any other status is applied later with
     * setUploadStatus.
     */
    public FileType(String uuid, String filePath, String videoName, Integer currentChunk, double lat, double lng, Integer briefId, Boolean newlyRecorded, Boolean introVideo, String timestamp)
            throws FileNotFoundException {
        this._id = uuid;
        this.filePath = filePath;
        this.videoName = videoName;
        this.currentChunk = currentChunk;
        this.lat = lat;
        this.lng = lng;
        this.briefId = briefId;
        this.uploadStatus = FileUploadStatus.QUEUED_FOR_UPLOAD;
        this.timestamp = timestamp;
        this.newlyRecorded = newlyRecorded;
        this.introVideo = introVideo;
        this.loadFileResources();
    }

    protected void loadFileResources() {
        if(file == null && this.filePath != null) {
            file = new File(this.filePath.replace("file://", ""));
        }
    }

    public void incrementChunk() {
        this.currentChunk = this.currentChunk + 1;
    }

    /**
     * Seeks to currentChunk * CHUNK_SIZE and reads exactly one chunk. For example, a 12 MiB file
     * has 3 chunks with lastChunkSize 2,097,152, so chunk 2 starts at 10 MiB and reads 2 MiB. Any
     * I/O error, including a short read in readFully, becomes a ChunkedUploadException for this
     * file. currentChunk is not advanced here; incrementChunk does that.
     */
    public byte[] getNextFileChunk() throws ChunkedUploadException, FileNotFoundException{
        this.loadFileResources();

        byte[] bytes;
        try {
            try (FileInputStream in = new FileInputStream(this.file)) {
                // Widening to long before multiplying keeps offsets above 2 GiB correct; in int,
                // chunk 410 (2,149,580,800) would overflow.
                in.getChannel().position((long) this.getCurrentChunk() * CHUNK_SIZE);
                bytes = new byte[CHUNK_SIZE];
                // getChunksLength also computes lastChunkSize on first use, before the next line
                // reads it.
                if (this.currentChunk == this.getChunksLength() - 1) {
                    bytes = new byte[this.lastChunkSize];
                }
                new DataInputStream(in).readFully(bytes);
            }

            return bytes;
        } catch(IOException e) {
            throw new ChunkedUploadException(e.getMessage(), this);
        }


    }

    /**
     * Divides the length by CHUNK_SIZE and adds one chunk for any remainder. A 12 MiB file gives 2
     * full chunks plus a remainder of 2,097,152, so 3 chunks. A missing file or null path counts
     * as length 0, which gives 0 chunks.
     */
    private int countChunksLength() {
        this.loadFileResources();

        long fileSize = 0;
        if(this.file != null && this.file.exists()){
            fileSize = this.getLengthFromFile();
        }
        this.chunksLength = (int) (fileSize / CHUNK_SIZE);
        this.lastChunkSize = (int) (fileSize % CHUNK_SIZE);
        if(this.lastChunkSize > 0){
            this.chunksLength = this.chunksLength + 1;
        }
        return this.chunksLength;
    }

    /**
     * Protected, so subclasses can supply the length from elsewhere.
     */
    protected long getLengthFromFile() {
        return this.file.length();
    }

    public File getFile() {
        return file;
    }

    public String getVideoName() {
        return videoName;
    }

    public Integer getCurrentChunk() {
        return currentChunk;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public Integer getBriefId() {
        return briefId;
    }

    public String getID() {
        return _id;
    }

    /**
     * Counts once and caches the result, so later size changes on disk are not seen here;
     * toWritableMap recounts on every call.
     */
    public Integer getChunksLength() throws FileNotFoundException {
        if(this.chunksLength == null) {
            this.countChunksLength();
        }
        return this.chunksLength;
    }

    /**
     * Returns the text after the last dot of the absolute path, e.g. "mp4" for ".../clip.mp4", or
     * null if the file does not exist. With no dot, lastIndexOf gives -1, so substring starts at 0
     * and the whole path is returned.
     */
    public String getFileExtension() throws FileNotFoundException {
        this.loadFileResources();
        if(this.file.exists()) {
            return this.file.getAbsolutePath().substring(this.file.getAbsolutePath().lastIndexOf(".") + 1);
        }
        return null;
    }

    public String getFilename() {
        return this.file.getName();
    }

    public void setQueueIndex(int index) {
        this.queueIndex = index;
    }

    public FileUploadStatus getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(FileUploadStatus uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setCurrentChunk(Integer currentChunk) {
        this.currentChunk = currentChunk;
    }

    public Double getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(Double uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    /**
     * Recounts chunks first, so chunkCount matches the file length at call time. bucketObject is
     * added only when an upload bucket is attached.
     */
    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        this.countChunksLength();
        map.putString("filePath", this.filePath);
        map.putString("fileName", this.videoName);
        map.putString("status", this.uploadStatus.name());
        map.putString("videoId", this.videoId);
        map.putString("timestamp", this.timestamp);

        map.putString("_id", this._id);
        map.putDouble("latitude", this.lat);
        map.putDouble("longitude", this.lng);
        map.putInt("currentChunk", this.currentChunk);
        map.putInt("briefId", this.briefId);

        map.putInt("chunkCount", this.chunksLength == null ? -1 : this.chunksLength);
        map.putInt("queueIndex", this.queueIndex);
        map.putDouble("uploadProgress", this.uploadProgress);
        if(this.uploadBucket != null) {
            map.putMap("bucketObject", this.uploadBucket.toWritableMap());
        }
        return map;
    }

    /**
     * Only drops the File handle; a later read rebuilds it from filePath.
     */
    public void closeReader() throws IOException {
        this.file = null;
    }

    /**
     * Uses the device's default locale and time zone.
     */
    public static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public void setUploadBucket(UploadBucket uploadBucket) {
        this.uploadBucket = uploadBucket;
    }

    public UploadBucket getUploadBucket() {
        return uploadBucket;
    }

    public void setFile(File video) {
        this.file = video;
    }

    public Boolean getNewlyRecorded() {
        return newlyRecorded;
    }

    public Boolean getIntroVideo() {
        return introVideo;
    }

    /**
     * Rebuilds the handle from filePath first, so this works after serialization or closeReader.
     */
    public void deleteFile() throws FileNotFoundException {
        this.loadFileResources();
        this.file.delete();
    }
}
