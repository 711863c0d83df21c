/*
 * Holds the signed upload target for one file: key, access key ID, policy, signature, bucket,
 * endpoint, upload URL and upload ID, plus its own row ID. The shorter constructor assigns a
 * random UUID; the other takes the ID explicitly. The loadedFromDb flag tells
 * QueueHolder.fileIsUploading whether the bucket row still has to be inserted. toWritableMap
 * exposes the fields to JavaScript, with the upload URL under "url".
 */
package com.gartalin.uploader.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.Serializable;
import java.util.UUID;

public class UploadBucket implements Serializable {

    private String key;
    private String accessKeyId;
    private String policy;
    private String signature;
    private String bucket;
    private String endpoint;
    private String uploadUrl;
    private Integer uploadId;
    private String _id;
    /**
     * Defaults to false, so a bucket counts as new unless loadedFromDb(true) is called.
     */
    private boolean loadedFromDb;

    /**
     * Generates a random UUID as the row ID.
     */
    public UploadBucket(String key, String accessKeyId, String policy, String signature, String bucket, String endpoint, Integer uploadId, String uploadUrl){
        this(key, accessKeyId, policy, signature, bucket, endpoint, uploadId, uploadUrl, UUID.randomUUID().toString());
    }

    public UploadBucket(String key, String accessKeyId, String policy, String signature, String bucket, String endpoint, Integer uploadId, String uploadUrl, String id){
        this.key = key;
        this.accessKeyId = accessKeyId;
        this.policy = policy;
        this.signature = signature;
        this.bucket = bucket;
        this.endpoint = endpoint;
        this.uploadId = uploadId;
        this.uploadUrl = uploadUrl;
        this._id = id;
    }

    public String getKey() {
        return key;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getPolicy() {
        return policy;
    }

    public String getSignature() {
        return signature;
    }

    public String getBucket() {
        return bucket;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Integer getUploadId() {
        return uploadId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * putInt takes an int, so uploadId has to be non-null when this is called. The map leaves out
     * _id and loadedFromDb.
     */
    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("key", this.key);
        map.putString("accessKeyId", this.accessKeyId);
        map.putString("policy", this.policy);
        map.putString("signature", this.signature);
        map.putString("bucket", this.bucket);
        map.putString("endpoint", this.endpoint);
        map.putString("url", this.uploadUrl);
        map.putInt("uploadId", this.uploadId);
        return map;
    }

    public String getID() {
        return this._id;
    }

    /**
     * Marks whether this bucket was read from the database; QueueHolder.fileIsUploading skips the
     * insert when it is true.
     */
    public void loadedFromDb(boolean b) {
        this.loadedFromDb = b;
    }

    public boolean isLoadedFromDb() {
        return this.loadedFromDb;
    }
}
