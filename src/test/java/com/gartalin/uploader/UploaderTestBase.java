/*
 * Gives each test a new VideoServer in a temporary folder and the app launched on Wi-Fi, plus
 * shorthand for JavaScript calls and checks. store, add and startUpload go through UploaderModule
 * as JavaScript would. queued and stored read an entry from the in-memory queue and from the
 * database, and assertStatus compares both. logged and events read the service's log and the
 * emitted progress events, while login and openUpload talk to the service directly over OkHttp.
 */
package com.gartalin.uploader;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import com.facebook.react.bridge.Arguments;
import com.gartalin.uploader.model.FileType;
import com.gartalin.uploader.model.FileUploadStatus;
import com.gartalin.uploader.model.QueueHolder;
import com.gartalin.uploader.model.UploadBucket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import videoservice.VideoServer;

/** The app launched on Wi-Fi beside a stand-in video service, and what the tests ask of them. */
@RunWith(RobolectricTestRunner.class)
public abstract class UploaderTestBase {
  static final String EMAIL = "user@example.com";
  static final String PASSWORD = "secret";
  /**
   * 5 MiB, 5,242,880 bytes; a 12 MiB video splits into chunks of 5, 5 and 2 MiB.
   */
  static final int CHUNK = 5 << 20;

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  VideoServer server;
  AppHost host;
  UploaderModule uploader;

  @Before
  public void launch() throws Exception {
    // The server accepts only this email and password.
    server = new VideoServer(Collections.singletonMap(EMAIL, PASSWORD), folder.newFolder());
    host = AppHost.launch(ConnectivityManager.TYPE_WIFI);
    uploader = host.module;
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Every flag not named stays false, as configuration sets them.
   */
  void store(String password, String... flagsOn) {
    Map<String, Object> configuration = AppHost.configuration(server, EMAIL, password);
    for (String flag : flagsOn) {
      configuration.put(flag, true);
    }
    uploader.storeConfigurations(Arguments.makeNativeMap(configuration));
  }

  File video(String name, int size) throws Exception {
    byte[] bytes = new byte[size];
    // Seeding with the size gives the same bytes to every file of that size, so a run can be
    // repeated exactly.
    new Random(size).nextBytes(bytes);
    return Files.write(new File(folder.getRoot(), name).toPath(), bytes).toFile();
  }

  /** Queues the video as JavaScript does and answers its entry's id. */
  String add(String filePath, boolean newlyRecorded) {
    // The new entry's id is the key that appears between the two snapshots; add therefore expects
    // exactly one new entry, and iterator().next() throws NoSuchElementException if none appeared.
    Set<String> before = new HashSet<>(QueueHolder.getInstance().getQueue().keySet());
    uploader.addFileToQueue(Arguments.makeNativeMap(AppHost.video(filePath, "clip.mp4", newlyRecorded)));
    Set<String> added = new HashSet<>(QueueHolder.getInstance().getQueue().keySet());
    added.removeAll(before);
    return added.iterator().next();
  }

  String add(File video) {
    return add("file://" + video.getAbsolutePath(), false);
  }

  AppHost.Answer startUpload() {
    AppHost.Answer answer = new AppHost.Answer();
    uploader.startUpload(answer);
    // runWork runs the enqueued work and delivers the broadcasts, so the answer and the statuses
    // are settled when this returns.
    host.runWork();
    return answer;
  }

  FileType queued(String id) {
    return QueueHolder.getInstance().getQueue().get(id);
  }

  FileType stored(String id) throws Exception {
    return uploader.getDbHelper().getFileById(id, uploader.getBucketDbHelper());
  }

  /**
   * The queue and the database must agree, which catches a status changed in memory but not saved,
   * or the other way round.
   */
  void assertStatus(FileUploadStatus status, String id) throws Exception {
    assertEquals(status, queued(id).getUploadStatus());
    assertEquals(status, stored(id).getUploadStatus());
  }

  int logged(String line) {
    // Counts exact matches only, so the line must hold the method, path and status code as the
    // server logs them, such as "POST /bucket 204".
    return Collections.frequency(server.accessLog(), line);
  }

  List<JSONObject> events() throws Exception {
    List<JSONObject> events = new ArrayList<>();
    for (Object event : host.reactContext.getEmittedEvents("onUploadProgress")) {
      events.add(new JSONObject((String) event));
    }
    return events;
  }

  /** Logs in to the service as JavaScript does and answers the session cookie. */
  String login() throws Exception {
    try (Response login = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + VideoServer.AUTHENTICATE)
        .post(RequestBody.create(MediaType.parse("application/json"), "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}"))
        .build()).execute()) {
      // Only the name=value part before the first ';' is kept, in the JSESSIONID=... form that a
      // Cookie header takes.
      return login.header("Set-Cookie").split(";")[0];
    }
  }

  /** Opens an upload on the service, as an earlier run of the app did. */
  UploadBucket openUpload() throws Exception {
    // Each call logs in and creates a video for brief 7, so the service's log gains one
    // authenticate post and one create-video post per call.
    try (Response created = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + VideoServer.CREATE_VIDEO + "7")
        .header("Cookie", login()).post(RequestBody.create(MediaType.parse("application/json"), "{\"title\":\"clip\"}"))
        .build()).execute()) {
      JSONObject upload = new JSONObject(created.body().string());
      // The fields of the JSON reply are passed to the UploadBucket constructor in this order.
      return new UploadBucket(upload.getString("key"), upload.getString("accessKeyId"), upload.getString("policy"),
          upload.getString("signature"), upload.getString("bucket"), upload.getString("endpoint"),
          upload.getInt("uploadId"), upload.getString("url"));
    }
  }
}
