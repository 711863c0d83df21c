/*
 * Checks what launching the app does with the upload database. Rows written before AppHost.launch
 * are expected in QueueHolder's queue afterwards. A database left at an older version is expected
 * to gain the columns it lacks while keeping its rows. A database first opened through
 * UploadBucketDbHelper must still answer FileDbHelper's queries.
 */
package com.gartalin.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.gartalin.MainApplication;
import com.gartalin.uploader.database.FileDbHelper;
import com.gartalin.uploader.database.UploadBucketDbHelper;
import com.gartalin.uploader.model.FileType;
import com.gartalin.uploader.model.FileUploadStatus;
import com.gartalin.uploader.model.QueueHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launchingTheAppBuildsTheUploaderWithItsStoredQueue() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof MainApplication);
    // The row is stored before launch, so finding it in the queue afterwards shows that starting
    // the app reads the stored entries.
    FileType stored = new FileType("/sdcard/DCIM/a.mp4", "a.mp4", 0, 1.5, 2.5, 3, true, false);
    new FileDbHelper(app).insertEntry(stored);

    AppHost host = AppHost.launch(ConnectivityManager.TYPE_WIFI);

    assertEquals("UploaderModule", host.module.getName());
    FileType loaded = QueueHolder.getInstance().getQueue().get(stored.getID());
    assertEquals("/sdcard/DCIM/a.mp4", loaded.getFilePath());
    assertEquals(FileUploadStatus.QUEUED_FOR_UPLOAD, loaded.getUploadStatus());
  }

  @Test
  public void aDatabaseOfAnOlderVersionGetsItsMissingColumnsAndItsRowsLoad() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    app.getDatabasePath(FileDbHelper.DATABASE_NAME).getParentFile().mkdirs();
    try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(FileDbHelper.DATABASE_NAME), null)) {
      // This table has neither the newlyRecorded nor the uploadProgress column, and setVersion(9)
      // marks it as the older version that FileDbHelper finds when the app opens it.
      old.execSQL("CREATE TABLE file (_id TEXT PRIMARY KEY, briefId INTEGER, filePath TEXT, videoName TEXT,"
          + " currentChunk INTEGER, fileUploadStatus TEXT, lat REAL, lng REAL, timestamp TEXT, videoId TEXT, bucketId TEXT)");
      old.execSQL("INSERT INTO file VALUES (?, 4, '/sdcard/old.mp4', 'old.mp4', 2, 'UPLOADED', 0, 0, '2020-01-01 10:00:00', '55', NULL)",
          new Object[] {"old-row"});
      old.setVersion(9);
    }

    AppHost.launch(ConnectivityManager.TYPE_WIFI);

    FileType loaded = QueueHolder.getInstance().getQueue().get("old-row");
    assertEquals(FileUploadStatus.UPLOADED, loaded.getUploadStatus());
    assertEquals("55", loaded.getVideoId());
    // The old row had no newlyRecorded value, and the loaded entry reads it as false.
    assertFalse(loaded.getNewlyRecorded());
    List<String> columns = new ArrayList<>();
    try (Cursor cursor = new FileDbHelper(app).getReadableDatabase().rawQuery("PRAGMA table_info(file)", null)) {
      while (cursor.moveToNext()) {
        columns.add(cursor.getString(cursor.getColumnIndex("name")));
      }
    }
    // Both columns the old table lacked must exist after launch; containsAll ignores any other
    // columns.
    assertTrue(columns.containsAll(List.of("newlyRecorded", "uploadProgress")));
  }

  @Test
  public void aDatabaseThatTheBucketHelperCreatedFirstAnswersWhetherAnEntryIsUploading() {
    Application app = RuntimeEnvironment.getApplication();
    // Reading a bucket id that was never stored makes the bucket helper open the database before
    // FileDbHelper is asked anything.
    new UploadBucketDbHelper(app).readBucket("none");

    assertFalse(new FileDbHelper(app).areFilesUploading());
  }
}
