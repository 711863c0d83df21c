/*
 * Covers uploading as the app does it: a stored configuration, queued entries and a started upload
 * run through the job. Results are checked against the service's access log, the files it stored,
 * the onUploadProgress events, and the queue and database. The tests follow continuous upload
 * across two videos and after the activity is gone, refusal on mobile data, re-queueing on
 * startup, and use of a session passed in from JavaScript. They also cover content URIs resolved
 * through MediaProvider, error reports, retries of a failing chunk, and Uploader resuming from a
 * chunk index on its own.
 */
package com.gartalin.uploader;

import static com.gartalin.uploader.model.FileUploadStatus.ERROR_ON_UPLOAD;
import static com.gartalin.uploader.model.FileUploadStatus.QUEUED_FOR_UPLOAD;
import static com.gartalin.uploader.model.FileUploadStatus.UPLOADED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.gartalin.uploader.model.FileType;
import com.gartalin.uploader.model.QueueHolder;
import com.gartalin.uploader.model.UploadBucket;
import com.gartalin.uploader.video.FileUploadIntent;
import com.synevel.uploader.Uploader;
import com.synevel.uploader.chunker.FileChunker;
import com.synevel.uploader.listener.ChunkListener;
import com.synevel.uploader.upload.HTTPChunkUploader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import videoservice.VideoServer;

public class UploadTest extends UploaderTestBase {
  @Test
  public void queuedVideosUploadOneAfterAnotherAndAreDeletedAfterwards() throws Exception {
    store(PASSWORD, "continuousUpload", "deleteVideoAfterUpload");
    File big = video("big.mp4", 12 << 20);
    File small = video("small.mp4", 1000);
    Map<String, byte[]> contents = Map.of(add(big), Files.readAllBytes(big.toPath()),
        add(small.getAbsolutePath(), false), Files.readAllBytes(small.toPath()));

    // A null code means startUpload did not reject.
    assertNull(startUpload().code);

    AppHost.Answer queue = new AppHost.Answer();
    uploader.getQueue(queue);
    WritableNativeArray entries = (WritableNativeArray) queue.value;
    assertEquals(2, entries.size());
    for (int i = 0; i < entries.size(); i++) {
      ReadableMap entry = entries.getMap(i);
      String id = entry.getString("_id");
      assertEquals("UPLOADED", entry.getString("status"));
      // The videoId that getQueue reports must match the stored entry's, and the same id keys the
      // file the server kept.
      assertEquals(entry.getString("videoId"), stored(id).getVideoId());
      assertStatus(UPLOADED, id);
      assertArrayEquals(contents.get(id), Files.readAllBytes(server.videos().get(Integer.valueOf(entry.getString("videoId"))).toPath()));
    }
    // Three chunks for the 12 MiB file (5 + 5 + 2 MiB) and one for the 1000-byte file make four
    // posts.
    assertEquals(4, logged("POST /bucket 204"));
    List<JSONObject> events = events();
    assertEquals(1.0, events.get(events.size() - 1).getJSONObject("file").getDouble("uploadProgress"), 0);
    // deleteVideoAfterUpload is on, so both source files are gone once they are uploaded.
    assertFalse(big.exists() || small.exists());
  }

  @Test
  public void theNextQueuedVideoStartsAfterTheUserLeftTheApp() throws Exception {
    store(PASSWORD, "continuousUpload");
    String first = add(video("a.mp4", 1000));
    String second = add(video("b.mp4", 1000));
    uploader.startUpload(new AppHost.Answer());

    // Leaving destroys only the activity; the enqueued work, and the second video after it, must
    // still run in the process.
    host.leave();
    host.runWork();

    assertStatus(UPLOADED, first);
    assertStatus(UPLOADED, second);
  }

  @Test
  public void startingOnMobileDataWithoutPermissionRejectsWithNetw() throws Exception {
    store(PASSWORD);
    String id = add(video("a.mp4", 1000));
    AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);

    // uploadOverMobile stays false, so startUpload rejects with NETW, the entry stays queued and
    // the service is never contacted.
    assertEquals("NETW", startUpload().code);
    assertStatus(QUEUED_FOR_UPLOAD, id);
    assertTrue(server.accessLog().isEmpty());
  }

  @Test
  public void storedSettingsReQueueAnInterruptedUploadOnStartup() throws Exception {
    String id = add(video("a.mp4", 1000));
    // Marking the entry UPLOADING makes it look like an upload cut off when the app last ran.
    uploader.updateStatusOfFile(id, "UPLOADING");

    // Storing a configuration with uploadOnStartup on is expected to enqueue the interrupted
    // entry, so runWork uploads it without any call to startUpload.
    store(PASSWORD, "uploadOnStartup");
    host.runWork();

    assertStatus(UPLOADED, id);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    assertEquals(server.baseUrl(), preferences.getString("baseApiUrl", null));
    // Each endpoint is kept under its own key with the endpoint. prefix, next to the base URL and
    // the flags.
    assertEquals(VideoServer.COMPLETE_VIDEO, preferences.getString("endpoint.completeVideo", null));
    assertTrue(preferences.getBoolean("uploadOnStartup", false));
  }

  @Test
  public void theGivenSessionIsUsedForTheUpload() throws Exception {
    // The stored password is wrong, so the upload can succeed only through the session passed to
    // setCredentials.
    store("not-the-password");
    String session = login().substring("JSESSIONID=".length());
    AppHost.Answer answer = new AppHost.Answer();
    uploader.setCredentials(EMAIL, PASSWORD, "sso-token", session, answer);
    assertEquals(true, answer.value);
    String id = add(video("a.mp4", 1000));
    uploader.startUpload(new AppHost.Answer());

    // The work is taken by hand, not through runWork, so its intent can be checked for the SSO
    // token and session id before the service handles it.
    Intent work = host.takeWork();
    FileUploadIntent upload = (FileUploadIntent) work.getSerializableExtra("fileUploadIntent");
    assertEquals("sso-token", upload.getSessionSSO());
    assertEquals(session, upload.getSessionId());
    Robolectric.setupService(UploadService.class).onHandleWork(work);
    // Idling the main looper delivers the local broadcasts that the service sent.
    Shadows.shadowOf(Looper.getMainLooper()).idle();

    assertStatus(UPLOADED, id);
    // The single authenticate post is the test's own login, so the app used the given session and
    // did not log in again.
    assertEquals(1, logged("POST " + VideoServer.AUTHENTICATE + " 200"));
  }

  /** MediaStore's provider as the device has it: the file path of each media id. */
  public static class MediaProvider extends ContentProvider {
    /**
     * Answers every query with one row in the DATA column, whatever the projection or selection: a
     * DCIM path named after the URI's last segment, so media id 42 becomes
     * /storage/emulated/0/DCIM/42.mp4.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
      cursor.addRow(new Object[] {"/storage/emulated/0/DCIM/" + uri.getLastPathSegment() + ".mp4"});
      return cursor;
    }

    @Override
    public boolean onCreate() {
      // Returning true reports the provider as loaded; the other operations do nothing, as the
      // tests only query.
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Test
  public void addedVideosAreQueuedFromContentUrisAndPlainPaths() throws Exception {
    Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

    String fromMedia = add("content://media/external/video/media/42", true);
    String plain = add("/storage/emulated/0/Movies/b.mp4", false);

    assertEquals("/storage/emulated/0/DCIM/42.mp4", stored(fromMedia).getFilePath());
    assertEquals("/storage/emulated/0/Movies/b.mp4", stored(plain).getFilePath());
    assertStatus(QUEUED_FOR_UPLOAD, fromMedia);
    assertStatus(QUEUED_FOR_UPLOAD, plain);
    // The newlyRecorded flag passed to add is kept on the stored entry.
    assertTrue(stored(fromMedia).getNewlyRecorded());
  }

  @Test
  public void refusedLoginAndAMissingFileEndInAnErrorReportedToJavaScript() throws Exception {
    store("wrong");
    String refused = add(video("a.mp4", 1000));
    startUpload();
    assertStatus(ERROR_ON_UPLOAD, refused);
    // The last progress event describes the failure, with the service's 401 in its reason.
    JSONObject error = events().get(events().size() - 1);
    assertEquals("error", error.getString("status"));
    assertEquals("Unable to authenticate to service: 401", error.getString("reason"));

    store(PASSWORD);
    File gone = video("b.mp4", 1000);
    String missing = add(gone);
    // The file is deleted after it is queued, so the entry exists but its bytes cannot be read
    // when the upload runs.
    assertTrue(gone.delete());
    startUpload();
    assertStatus(ERROR_ON_UPLOAD, missing);
    error = events().get(events().size() - 1);
    assertEquals("The video could not be completed (HTTP 400).", error.getString("reason"));
    // clip.mp4 is the name add gives every entry, not the file's name on disk.
    assertEquals("Upload failed for video: clip.mp4, at chunk: 0", error.getString("message"));
  }

  @Test
  public void aChunkThatKeepsFailingIsTriedThreeTimesThenTheEntryFails() throws Exception {
    store(PASSWORD);
    String id = add(video("a.mp4", 1000));
    // This bucket points at the service's upload URL with keys the service rejects; saving it on
    // the entry makes startUpload post to it directly.
    UploadBucket revoked = new UploadBucket("uploads/1/revoked", "AKREVOKED", "cG9saWN5", "c2lnbmF0dXJl",
        "videos", server.baseUrl(), 1, server.baseUrl() + VideoServer.UPLOAD);
    QueueHolder.getInstance().fileIsUploading(id, revoked, uploader.getDbHelper(), uploader.getBucketDbHelper());
    // A queued status lets startUpload take the entry, and the log below shows it went straight to
    // the saved bucket.
    uploader.updateStatusOfFile(id, "queued_for_upload");

    startUpload();

    assertStatus(ERROR_ON_UPLOAD, id);
    // The log holds exactly three refused chunk posts and nothing else: no login, no new video and
    // no fourth attempt.
    assertEquals(List.of("POST /bucket 403", "POST /bucket 403", "POST /bucket 403"), server.accessLog());
  }

  @Test
  public void theUploaderPostsEveryChunkFromTheGivenIndexOnceAndReportsEach() throws Exception {
    File big = video("big.mp4", 12 << 20);
    FileChunker chunker = new FileChunker(big, CHUNK);
    List<String> chunks = new ArrayList<>();
    List<Float> progress = new ArrayList<>();
    // Progress values are collected in progress and chunk events in chunks, so the order of posts
    // and retries can be checked.
    Uploader chunkedUpload = new Uploader(new HTTPChunkUploader(), chunker)
        .addListener(progress::add, chunker, big.length(), 100000)
        .addChunkListener(new ChunkListener() {
          @Override
          public void notifyChunkCompleted(int chunkIndex, boolean isLast) {
            chunks.add(chunkIndex + (isLast ? " last" : ""));
          }

          @Override
          public void retrying(int chunkIndex, Throwable throwable) {
            chunks.add("retry " + chunkIndex);
          }
        });

    // Starting at index 1 sends chunks 1 and 2 of the three, so chunk 0 is never posted.
    chunkedUpload.resumeFromChunk(1, "mp4", openUpload().toWritableMap().toHashMap());

    assertEquals(List.of("1", "2 last"), chunks);
    assertEquals(2, logged("POST /bucket 204"));
    // Chunk 0's 5 MiB already count before the first report, so the first value is above 5/12 of
    // the 12 MiB and the last is close to 1.
    assertTrue(progress.get(0) > 5f / 12 && progress.get(progress.size() - 1) > 0.99f);
  }
}
