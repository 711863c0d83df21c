/*
 * Drives the uploader once from start to finish and prints what happened instead of asserting it.
 * uploadVideos launches the app on Wi-Fi next to a local VideoServer and stores a configuration
 * with continuous upload on. It then queues each video that videos returns, starts the upload and
 * runs the enqueued work. Afterwards it prints the promise's rejection code, every
 * onUploadProgress event, the queue entries and the files the server holds. videos takes the
 * comma-separated paths in the videos system property, or writes two random files when none is
 * given.
 */
package com.gartalin.uploader;

import android.net.ConnectivityManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableNativeArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import videoservice.VideoServer;

/**
 * The app as its users run it: Robolectric starts it from the manifest, the phone is on Wi-Fi,
 * and this plays the JavaScript side against the stand-in video service. Run it with
 * mvn test -Dtest=UploaderExample -Dvideos=/path/one.mp4,/path/two.mp4
 * (without -Dvideos it makes two videos of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class UploaderExample {
  @Test
  public void uploadVideos() throws Exception {
    File folder = Files.createTempDirectory("video-service").toFile();
    VideoServer server = new VideoServer(Collections.singletonMap("user@example.com", "secret"), new File(folder, "service"));
    AppHost host = AppHost.launch(ConnectivityManager.TYPE_WIFI);
    UploaderModule uploader = host.module;

    Map<String, Object> configuration = AppHost.configuration(server, "user@example.com", "secret");
    // Continuous upload is the only flag switched on; the other three stay false, as configuration
    // sets them.
    configuration.put("continuousUpload", true);
    uploader.storeConfigurations(Arguments.makeNativeMap(configuration));
    uploader.setCredentials("user@example.com", "secret", null, null, new AppHost.Answer());
    for (File video : videos(folder)) {
      uploader.addFileToQueue(Arguments.makeNativeMap(
          AppHost.video("file://" + video.getAbsolutePath(), video.getName(), false)));
    }
    AppHost.Answer started = new AppHost.Answer();
    uploader.startUpload(started);
    host.runWork();

    // A resolved promise leaves code unset, so null here means startUpload did not reject.
    System.out.println("startUpload rejected with: " + started.code);
    for (Object event : host.reactContext.getEmittedEvents("onUploadProgress")) {
      JSONObject data = new JSONObject((String) event);
      // An event that carries a file object is printed as its name, status and progress; any other
      // event is printed whole.
      JSONObject file = data.optJSONObject("file");
      System.out.println("onUploadProgress " + (file == null ? data
          : file.getString("fileName") + " " + file.getString("status") + " " + file.getDouble("uploadProgress")));
    }
    AppHost.Answer queue = new AppHost.Answer();
    uploader.getQueue(queue);
    WritableNativeArray entries = (WritableNativeArray) queue.value;
    for (int i = 0; i < entries.size(); i++) {
      System.out.println("queue " + new JSONObject(entries.getMap(i).toHashMap()));
    }
    // Keys are the service's video ids and each value is the file the server stored, so its length
    // can be compared with the source video's.
    for (Map.Entry<Integer, File> video : server.videos().entrySet()) {
      System.out.println("video " + video.getKey() + ": " + video.getValue() + ", " + video.getValue().length() + " bytes");
    }
    server.stop();
  }

  private static List<File> videos(File folder) throws Exception {
    List<File> videos = new ArrayList<>();
    // An empty or missing property splits into a single empty string, which the isEmpty check
    // skips; the list stays empty and generated videos are used.
    String given = System.getProperty("videos", "");
    for (String path : given.split(",")) {
      if (!path.isEmpty()) {
        videos.add(new File(path).getAbsoluteFile());
      }
    }
    if (videos.isEmpty()) {
      Random random = new Random();
      // 6 << 20 is 6,291,456 bytes and 1 << 20 is 1,048,576, so the files are
      // recording-6291456.mp4 and recording-1048576.mp4 in the temporary folder.
      for (int size : new int[] {6 << 20, 1 << 20}) {
        File video = new File(folder, "recording-" + size + ".mp4");
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        try (RandomAccessFile out = new RandomAccessFile(video, "rw")) {
          out.write(bytes);
        }
        videos.add(video);
      }
    }
    return videos;
  }
}
