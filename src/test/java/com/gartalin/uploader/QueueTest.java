/*
 * Exercises the queue operations that UploaderModule offers to JavaScript: retrying a failed
 * entry, resuming a stopped upload from its recorded chunk with its saved bucket, and reporting
 * whether anything is uploading. It also covers setting statuses by name, clearing the queue,
 * removing successful entries and deleting data. Each test builds entries with UploaderTestBase's
 * add and video, changes statuses through updateStatusOfFile, and checks the in-memory queue and
 * the database together. The last test checks FileChunker alone, on a sparse file too large for
 * int offsets.
 */
package com.gartalin.uploader;

import static com.gartalin.uploader.model.FileUploadStatus.ERROR_ON_UPLOAD;
import static com.gartalin.uploader.model.FileUploadStatus.QUEUED_FOR_UPLOAD;
import static com.gartalin.uploader.model.FileUploadStatus.TRANSCODED;
import static com.gartalin.uploader.model.FileUploadStatus.UPLOADED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.gartalin.uploader.model.QueueHolder;
import com.gartalin.uploader.model.UploadBucket;
import com.synevel.uploader.chunker.FileChunker;
import com.synevel.uploader.upload.HTTPChunkUploader;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import videoservice.VideoServer;

public class QueueTest extends UploaderTestBase {
  @Test
  public void aFailedUploadIsRetriedOnASuitableNetwork() throws Exception {
    store("wrong");
    String id = add(video("a.mp4", 1000));
    startUpload();
    // With the wrong password stored the login is refused and the entry ends in ERROR_ON_UPLOAD.
    assertStatus(ERROR_ON_UPLOAD, id);

    store(PASSWORD);
    AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
    AppHost.Answer onMobile = new AppHost.Answer();
    uploader.retryUpload(id, onMobile);
    // configuration leaves uploadOverMobile false, so retrying on mobile data is rejected with
    // NETW.
    assertEquals("NETW", onMobile.code);

    AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
    uploader.retryUpload(id, new AppHost.Answer());
    host.runWork();
    assertStatus(UPLOADED, id);
  }

  @Test
  public void aStoppedUploadResumesFromItsRecordedChunkWithItsBucket() throws Exception {
    store(PASSWORD);
    File big = video("big.mp4", 12 << 20);
    String id = add(big);
    String finished = add(video("done.mp4", 1000));
    // done.mp4 is marked uploaded so the restart below has to skip it.
    uploader.updateStatusOfFile(finished, "uploaded");
    // An earlier run opened the upload, sent chunks 0 and 1, and recorded chunk 1 as done.
    UploadBucket bucket = openUpload();
    FileChunker chunker = new FileChunker(big, CHUNK);
    for (int chunk = 0; chunk < 2; chunk++) {
      // At 5 MiB a chunk, the 12 MiB file splits into three chunks of 5, 5 and 2 MiB; only chunks
      // 0 and 1 are posted here.
      new HTTPChunkUploader().upload(null, chunker.getChunk(chunk), chunk, 3, "mp4", bucket.toWritableMap().toHashMap());
    }
    QueueHolder.getInstance().fileIsUploading(id, bucket, uploader.getDbHelper(), uploader.getBucketDbHelper());
    // Chunk 1 is recorded as where the stopped run had got to, and the resumed upload starts from
    // it.
    QueueHolder.getInstance().updateCurrentChunk(id, 1, uploader.getDbHelper());

    // Stopping the current work is expected to put the uploading entry back to QUEUED_FOR_UPLOAD
    // while the finished entry keeps UPLOADED.
    Robolectric.setupService(UploadService.class).onStopCurrentWork();
    assertEquals(QUEUED_FOR_UPLOAD, stored(id).getUploadStatus());
    assertEquals(UPLOADED, stored(finished).getUploadStatus());
    startUpload();

    assertStatus(UPLOADED, id);
    assertStatus(UPLOADED, finished);
    // The only create-video post is the one openUpload made for brief 7, so the resumed upload
    // reused the saved bucket and did not open a new upload.
    assertEquals(1, logged("POST " + VideoServer.CREATE_VIDEO + "7 200"));
    // Two posts came from the earlier run and two from the resume, chunks 1 and 2, which matches a
    // restart at the recorded chunk; done.mp4 adds none.
    assertEquals(4, logged("POST /bucket 204"));
    Map<Integer, File> videos = server.videos();
    assertEquals(1, videos.size());
    // The server's file equals the source byte for byte even though chunk 1 was posted twice.
    assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(videos.get(Integer.valueOf(stored(id).getVideoId())).toPath()));
  }

  @Test
  public void isUploadingAnswersWhetherAnEntryIsUploading() throws Exception {
    String id = add(video("a.mp4", 1000));
    AppHost.Answer before = new AppHost.Answer();
    // before is asked while the only entry is still queued; during is asked after its status
    // became UPLOADING.
    uploader.isUploading(before);
    uploader.updateStatusOfFile(id, "UPLOADING");
    AppHost.Answer during = new AppHost.Answer();
    uploader.isUploading(during);

    // isUploading resolves with a Boolean, so the values are compared with boxed false and true.
    assertEquals(false, before.value);
    assertEquals(true, during.value);
  }

  @Test
  public void aStatusNameInAnyCaseIsStored() throws Exception {
    String id = add(video("a.mp4", 1000));
    // The mixed-case name "Transcoded" still maps to TRANSCODED, like the lower- and upper-case
    // names the other tests use.
    uploader.updateStatusOfFile(id, "Transcoded");
    assertStatus(TRANSCODED, id);
  }

  @Test
  public void clearingTheQueueKeepsOnlyActiveEntries() throws Exception {
    String[] kept = {add(video("a.mp4", 10)), add(video("b.mp4", 10)), add(video("c.mp4", 10))};
    uploader.updateStatusOfFile(kept[0], "uploading");
    uploader.updateStatusOfFile(kept[1], "preparing_for_upload");
    String uploaded = add(video("d.mp4", 10));
    String failed = add(video("e.mp4", 10));
    // Only its id matters: saving it through fileIsUploading ties it to the uploaded entry, so the
    // last check can see clearQueue delete it.
    UploadBucket bucket = new UploadBucket("k", "a", "p", "s", "videos", "e", 3, "u");
    QueueHolder.getInstance().fileIsUploading(uploaded, bucket, uploader.getDbHelper(), uploader.getBucketDbHelper());
    uploader.updateStatusOfFile(uploaded, "uploaded");
    uploader.updateStatusOfFile(failed, "error_on_upload");

    uploader.clearQueue();

    // Three entries stay: the uploading one, the preparing one and c.mp4, still queued. The
    // uploaded and failed entries leave both the queue and the database, and the uploaded entry's
    // bucket leaves the bucket table.
    assertEquals(3, QueueHolder.getInstance().queueSize());
    for (String id : kept) {
      assertNotNull(stored(id));
    }
    assertNull(queued(uploaded));
    assertNull(stored(failed));
    assertNull(stored(uploaded));
    assertNull(uploader.getBucketDbHelper().readBucket(bucket.getID()));
  }

  @Test
  public void onlyTranscodedEntriesAreRemovedAsSuccessful() throws Exception {
    String transcoded = add(video("a.mp4", 10));
    String uploaded = add(video("b.mp4", 10));
    uploader.updateStatusOfFile(transcoded, "TRANSCODED");
    uploader.updateStatusOfFile(uploaded, "UPLOADED");

    uploader.removeSuccessfulUploads();

    // Only the TRANSCODED entry is removed as successful; the UPLOADED entry stays in both the
    // queue and the database.
    assertNull(queued(transcoded));
    assertNull(stored(transcoded));
    assertStatus(UPLOADED, uploaded);
  }

  @Test
  public void deletingDataRemovesOnlyRecordingsOutsideAnActiveUpload() throws Exception {
    File failedRecording = video("a.mp4", 10);
    File queuedRecording = video("b.mp4", 10);
    File pickedVideo = video("c.mp4", 10);
    // Both recordings are added as newly recorded. Only the failed one has its file deleted; the
    // queued recording and the picked video, which was not newly recorded, survive, and all three
    // entries stay queued.
    String failed = add("file://" + failedRecording, true);
    add("file://" + queuedRecording, true);
    String picked = add(pickedVideo);
    uploader.updateStatusOfFile(failed, "ERROR_ON_UPLOAD");
    uploader.updateStatusOfFile(picked, "UPLOADED");

    uploader.deleteAllData();

    assertFalse(failedRecording.exists());
    assertTrue(queuedRecording.exists() && pickedVideo.exists());
    assertEquals(3, QueueHolder.getInstance().queueSize());
  }

  @Test
  public void filesOfTwoGibibytesAndMoreAreChunkedWhole() throws Exception {
    File huge = new File(folder.getRoot(), "huge.mp4");
    // 614 × 5,242,880 = 3,219,128,320, which is past Integer.MAX_VALUE, so the offset is computed
    // as a long.
    long lastChunkStart = 614L * CHUNK;
    try (RandomAccessFile file = new RandomAccessFile(huge, "rw")) {
      // setLength makes a 3 GiB file without writing its bytes; only "last" is written, at the
      // start of the final chunk.
      file.setLength(3L << 30);
      file.seek(lastChunkStart);
      file.write("last".getBytes(StandardCharsets.US_ASCII));
    }

    FileChunker chunker = new FileChunker(huge, CHUNK);

    // 3,221,225,472 / 5,242,880 = 614.4, so the file splits into 614 full chunks and a partial
    // 615th, index 614.
    assertEquals(615, chunker.getNumberOfChunks());
    assertEquals(lastChunkStart, chunker.getTotalBytesAt(614));
    byte[] last = chunker.getChunk(614);
    // The last chunk holds 3,221,225,472 − 3,219,128,320 = 2,097,152 bytes, exactly 2 MiB.
    assertEquals((3L << 30) - lastChunkStart, last.length);
    assertEquals("last", new String(last, 0, 4, StandardCharsets.US_ASCII));
  }
}
