/*
 * Bridges React Native calls to a persistent upload queue and a background job service. The
 * constructor registers local broadcast receivers for the actions UploadService sends (generic
 * events, chunk progress, uploading, complete, error) and loads the queue from the database
 * through QueueHolder. addFileToQueue resolves a URI to a filesystem path and stores the new entry
 * in both the in-memory queue and the database. startUpload, retryUpload and storeConfigurations
 * check the network and, when nothing is uploading, reload the queue and hand the next ready file
 * to UploadService as a FileUploadIntent carrying the stored credentials.
 */
package com.gartalin.uploader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.gartalin.uploader.database.FileDbHelper;
import com.gartalin.uploader.database.UploadBucketDbHelper;
import com.gartalin.uploader.model.BroadcastReceiverOnUploadError;
import com.gartalin.uploader.model.BroadcastReceiverOnVideoComplete;
import com.gartalin.uploader.model.BroadcastReceiverOnVideoUploading;
import com.gartalin.uploader.model.ChunkProgressBroadcastReceiver;
import com.gartalin.uploader.model.Configuration;
import com.gartalin.uploader.model.Constants;
import com.gartalin.uploader.model.FileType;
import com.gartalin.uploader.model.FileUploadStatus;
import com.gartalin.uploader.model.LocalBroadcastReceiver;
import com.gartalin.uploader.model.QueueHolder;
import com.gartalin.uploader.video.FileUploadIntent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class UploaderModule extends ReactContextBaseJavaModule {
  public static final String NAME = "UploaderModule";
  /**
   * Credentials copied into every FileUploadIntent built by uploadNextFile; email and password are
   * set in storeConfigurations, sessionSSO and sessionId in setCredentials.
   */
  private String sessionSSO;
  private String sessionId;
  private String password;
  private String email;

  private FileDbHelper dbHelper;
  private UploadBucketDbHelper bucketDbHelper;

  /**
   * Promise from the latest startUpload or retryUpload call; each call overwrites it, and both
   * reject it with code NETW when the network check fails.
   */
  private Promise promise;

  public UploaderModule(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);

    LocalBroadcastReceiver localBroadcastReceiver = new LocalBroadcastReceiver(getReactApplicationContext(), this);
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(reactContext);
    // Each receiver is registered under exactly one action, matching the intent actions
    // UploadService broadcasts.
    localBroadcastManager.registerReceiver(localBroadcastReceiver, new IntentFilter(Constants.BROADCAST_NAME));

    localBroadcastManager.registerReceiver(new ChunkProgressBroadcastReceiver(this), new IntentFilter(Constants.CHUNK_PROGRESS));
    localBroadcastManager.registerReceiver(new BroadcastReceiverOnVideoUploading(this), new IntentFilter(Constants.ON_VIDEO_IS_UPLOADING));
    localBroadcastManager.registerReceiver(new BroadcastReceiverOnVideoComplete(getReactApplicationContext(), this), new IntentFilter(Constants.ON_VIDEO_COMPLETE));
    localBroadcastManager.registerReceiver(new BroadcastReceiverOnUploadError(getReactApplicationContext(), this), new IntentFilter(Constants.ON_UPLOAD_ERROR));

    this.dbHelper = new FileDbHelper(getReactApplicationContext());
    this.bucketDbHelper = new UploadBucketDbHelper(getReactApplicationContext());

    // Loads the persisted queue when the module is built, so getQueue and isUploading see entries
    // from earlier sessions.
    QueueHolder.getInstance().reloadQueue(dbHelper, bucketDbHelper);
  }

  @ReactMethod
  public void storeConfigurations(ReadableMap data) {
    Configuration.getInstance()
      .context(getReactApplicationContext())
      .store(data);

    password = data.getString("password");
    email = data.getString("email");

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
    // Auto-start needs both the uploadOnStartup preference set to true and a network accepted by
    // isGoodConnectionType; setUploadingIntoQueue runs before uploadFirstReadyFile.
    if (sharedPreferences.getBoolean("uploadOnStartup", false)) {
      if (isGoodConnectionType()) {
        QueueHolder.getInstance().setUploadingIntoQueue(dbHelper);
        uploadFirstReadyFile();
      }
    }
  }

  @ReactMethod
  public void deleteAllData() throws FileNotFoundException {
    // Works on a clone of the queue map; the cast requires getQueue to return a HashMap, otherwise
    // a ClassCastException is thrown.
    HashMap<String, FileType> clonedQueue = (HashMap<String, FileType>) ((HashMap<String, FileType>) QueueHolder.getInstance().getQueue()).clone();
    Log.w("WMT-Del", "Queue " +  clonedQueue.toString());
    for (Map.Entry<String, FileType> entry : clonedQueue.entrySet()) {
      // Only idle entries (not uploading, queued or preparing) whose newlyRecorded flag is true
      // have their files removed; files with newlyRecorded false stay on disk.
      if (!FileUploadStatus.UPLOADING.equals(entry.getValue().getUploadStatus()) &&
        !FileUploadStatus.QUEUED_FOR_UPLOAD.equals(entry.getValue().getUploadStatus()) &&
        !FileUploadStatus.PREPARING_FOR_UPLOAD.equals(entry.getValue().getUploadStatus()) &&
        entry.getValue().getNewlyRecorded()
      ) {
        File file = entry.getValue().getFile();
        Log.w("WMT-Del", "AbsolutePath " +  file.getAbsolutePath());
        // Deletion falls back step by step: the path as given, then its canonical form, then a
        // file of that name in the app's private files directory, each tried only if the file
        // still exists.
        file.delete();
        if (file.exists()) {
          try {
            file.getCanonicalFile().delete();
            Log.w("WMT-Del", "Deleting canonical file" );
          } catch (Exception exception) {
            Log.w("WMT-Del", exception.getMessage());
          }
          if (file.exists()) {
            getReactApplicationContext().deleteFile(file.getName());
            Log.w("WMT-Del", "Deleting context file");
          }
        }

        // Rescans the path so the media store updates its index for the removed file.
        MediaScannerConnection.scanFile(getReactApplicationContext(), new String[]{entry.getValue().getFile().getAbsolutePath()}, null, null
        );
      }
    }
  }

  @ReactMethod
  public void clearQueue() {
    // Cloning lets deleteEntry remove entries from the live queue without a
    // ConcurrentModificationException in this loop.
    HashMap<String, FileType> clonedQueue = (HashMap<String, FileType>) ((HashMap<String, FileType>) QueueHolder.getInstance().getQueue()).clone();
    for (Map.Entry<String, FileType> entry : clonedQueue.entrySet()) {
      // Entries in an active state are kept so pending or running work is left alone; any other
      // status, including error states, is removed from both queue and database.
      if (!FileUploadStatus.UPLOADING.equals(entry.getValue().getUploadStatus()) &&
        !FileUploadStatus.QUEUED_FOR_UPLOAD.equals(entry.getValue().getUploadStatus()) &&
        !FileUploadStatus.PREPARING_FOR_UPLOAD.equals(entry.getValue().getUploadStatus())
      ) {
        QueueHolder.getInstance().deleteEntry(entry.getKey(), dbHelper, bucketDbHelper);
      }
    }
  }

  @ReactMethod
  public void removeSuccessfulUploads() {
    HashMap<String, FileType> clonedQueue = (HashMap<String, FileType>) ((HashMap<String, FileType>) QueueHolder.getInstance().getQueue()).clone();
    for (Map.Entry<String, FileType> entry : clonedQueue.entrySet()) {
      // Only TRANSCODED entries count as successful here; UPLOADED entries remain in the queue.
      if (FileUploadStatus.TRANSCODED.equals(entry.getValue().getUploadStatus())) {
        QueueHolder.getInstance().deleteEntry(entry.getKey(), dbHelper, bucketDbHelper);
      }
    }
  }

  @ReactMethod
  public void isUploading(Promise promise) {
    boolean isUploading = false;
    // Reads the in-memory status only, whereas startUpload asks QueueHolder.isUploading with the
    // database helper.
    for (Map.Entry<String, FileType> entry : QueueHolder.getInstance().getQueue().entrySet()) {
      if (FileUploadStatus.UPLOADING.equals(entry.getValue().getUploadStatus())) {
        isUploading = true;
        break;
      }
    }

    promise.resolve(isUploading);
  }

  // stores the session credentials used for uploads
  @ReactMethod
  public void setCredentials(String emailParam, String passwordParam, String ssoParam, String sessionIdParam, Promise promise) {
    // Stores the session tokens that uploadNextFile passes into each FileUploadIntent; the promise
    // resolves true in every case.
    sessionSSO = ssoParam;
    sessionId = sessionIdParam;
    Log.w("synevel", "Uploader called in method setCredentials");

    promise.resolve(true);
  }

  // get all files in the queue
  @ReactMethod
  public void getQueue(Promise promise) {
    // Builds one map per queued file, in the queue map's iteration order.
    WritableNativeArray returnData = new WritableNativeArray();
    for (Map.Entry<String, FileType> entry : QueueHolder.getInstance().getQueue().entrySet()) {
      returnData.pushMap(entry.getValue().toWritableMap());
    }
    promise.resolve(returnData);
  }

  @ReactMethod
  public void addFileToQueue(ReadableMap videoObject) {
    Log.w("synevel", "Uploader called in method  addFileToQueue");

    FileType newFileToLocalQueue = null;

    try {
      // filePath may be a file or content URI or a bare path; getRealFilePath turns it into a
      // filesystem path, which is null for a content URI without a DATA value.
      Uri uri = Uri.parse(videoObject.getString("filePath"));
      String path = getRealFilePath(this.getReactApplicationContext(), uri);
      // newlyRecorded and introVideo default to false when their keys are absent.
      newFileToLocalQueue = new FileType(path,
        videoObject.getString("fileName"),
        0,
        videoObject.getDouble("latitude"),
        videoObject.getDouble("longitude"),
        videoObject.getInt("briefId"),
        videoObject.hasKey("newlyRecorded") && videoObject.getBoolean("newlyRecorded"),
        videoObject.hasKey("introVideo") && videoObject.getBoolean("introVideo")
      );

    } catch (FileNotFoundException exception) {
      // If the FileType constructor rejects the path, nothing is added to the queue or the
      // database.
      Log.e("synevel", "The file could not be queued", exception);
      return;
    }
    // The in-memory queue is updated before the database insert.
    QueueHolder.getInstance().addToQueue(newFileToLocalQueue);
    dbHelper.insertEntry(newFileToLocalQueue);
  }

  @ReactMethod
  public void startUpload(Promise promise) {
    Log.w("synevel", "Uploader called in method uploadFirstReadyFile");

    this.promise = promise;
    // When the network is unsuitable the promise is rejected with code NETW and the queue is left
    // untouched.
    if (!isGoodConnectionType()) {
      promise.reject("NETW", "No sutable network.");
      return;
    }

    // Prevents starting a second upload while QueueHolder reports one running; UploadService also
    // skips any file whose stored status is not PREPARING_FOR_UPLOAD.
    if (!QueueHolder.getInstance().isUploading(dbHelper)) {
      uploadFirstReadyFile();
    }
  }

  @ReactMethod
  public void retryUpload(String fileId, Promise promise) {
    this.promise = promise;

    // The retry is registered before the network check, so it takes effect even when the call is
    // then rejected.
    QueueHolder.getInstance().retryFileUpload(fileId, dbHelper);
    if (!isGoodConnectionType()) {
      promise.reject("NETW", "No sutable network.");
      return;
    }

    if (!QueueHolder.getInstance().isUploading(dbHelper)) {
      uploadFirstReadyFile();
    }
  }

  @ReactMethod
  public void updateStatusOfFile(String fileId, String status) {
    QueueHolder.getInstance().updateState(fileId, status, dbHelper);
  }

  public boolean isGoodConnectionType() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());

    ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = false;
    boolean isMobile = false;
    if (activeNetwork != null) {
      // A network counts as connected only when both checks pass, so a network that is still
      // connecting is treated as not connected.
      isConnected = activeNetwork.isConnectedOrConnecting() && activeNetwork.isConnected();
      isMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    boolean allowUploadOnMobile = sharedPreferences.getBoolean("uploadOverMobile", false);
    // Example: on cellular with uploadOverMobile unset (default false) this returns false; on
    // Wi-Fi it returns true whenever connected.
    if (!allowUploadOnMobile && isConnected && isMobile) {
      return false;
    }
    return isConnected;
  }

  /**
   * Returns the path of a bare or file URI, looks up the DATA column for a content URI, and
   * returns null for other schemes, a null URI, a null cursor or an empty result.
   */
  public static String getRealFilePath(final Context context, final Uri uri) {
    if (null == uri) {
      return null;
    }
    String data = null;
    String scheme = uri.getScheme();
    if (scheme == null) {
      data = uri.getPath();
    } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
      data = uri.getPath();
    } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
      Cursor cursor = context.getContentResolver().query(uri, new String[]
        {MediaStore.Images.ImageColumns.DATA}, null, null, null);
      if (null != cursor) {
        if (cursor.moveToFirst()) {
          int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
          if (index > -1) {
            data = cursor.getString(index);
          }
        }
        cursor.close();
      }
    }

    Log.w("synevel", "Path of the added file is: " + data);

    return data;
  }

  public void uploadFirstReadyFile() {
    // Reloads from the database first, so database changes such as entries reset to queued when
    // the job was stopped are seen before the next file is picked.
    QueueHolder.getInstance().reloadQueue(dbHelper, bucketDbHelper);
    if (QueueHolder.getInstance().queueSize() == 0) return;

    uploadNextFile();
  }

  private void uploadNextFile() {
    Log.w("synevel", "Looping through the queue");
    // The chosen file is marked PREPARING_FOR_UPLOAD and persisted before the work is enqueued;
    // UploadService re-reads the file from the database and uploads only in that state, so this
    // order matters.
    QueueHolder.getInstance().uploadNextFile((fileType, queueIndex) -> {
      // Names UploadService, so work starts with no activity attached too.
      Intent intent = new Intent(getReactApplicationContext(), UploadService.class);
      intent.setAction("FileUploadIntent");

      fileType.setQueueIndex(queueIndex);
      fileType.setUploadStatus(FileUploadStatus.PREPARING_FOR_UPLOAD);

      // The service reads this back as the fileUploadIntent extra to get the credentials and the
      // file.
      intent.putExtra("fileUploadIntent",
        new FileUploadIntent(email, password, sessionSSO, sessionId, fileType));

      dbHelper.updateStatus(fileType, fileType.getUploadStatus());

      UploadService.enqueueWork(getReactApplicationContext(), intent);
    });
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Accessors for the helpers created in the constructor.
   */
  public FileDbHelper getDbHelper() {
    return dbHelper;
  }

  public UploadBucketDbHelper getBucketDbHelper() {
    return bucketDbHelper;
  }
}
