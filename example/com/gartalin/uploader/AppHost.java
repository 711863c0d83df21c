package com.gartalin.uploader;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.gartalin.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import videoservice.VideoServer;

/**
 * What the phone does around the app, for the example and the tests: it launches MainActivity
 * (Robolectric has already started MainApplication from the manifest), sets the network, and
 * plays JobScheduler, which Robolectric does not run: each work intent that UploadService
 * enqueues is handed to UploadService, and the main looper then delivers the local broadcasts.
 */
public final class AppHost {
  private static final Deque<Intent> WORK = new ArrayDeque<>();

  /** Robolectric's JobScheduler drops the work items; this one keeps their intents. */
  @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
  public static class JobSchedulerKeepingWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
      WORK.add(work.getIntent());
      return super.enqueue(job, work);
    }
  }

  public final ReactContext reactContext;
  public final UploaderModule module;
  private final ActivityController<MainActivity> activity;

  private AppHost(ReactContext reactContext, ActivityController<MainActivity> activity) {
    this.reactContext = reactContext;
    this.activity = activity;
    this.module = reactContext.getNativeModule(UploaderModule.class);
  }

  /** Launches the app's activity, as the launcher does, on a network of the given type. */
  public static AppHost launch(int networkType) throws ReflectiveOperationException {
    // Robolectric keeps static state between tests; a new process has no receivers of the last.
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    WORK.clear();
    setNetwork(networkType);
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    return new AppHost(app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext(), activity);
  }

  /** The user leaves the app: its activity is destroyed, while the process and its work go on. */
  public void leave() {
    activity.pause().stop().destroy();
  }

  public static void setNetwork(int type) {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Runs the enqueued uploads one at a time, as the job does, until none is left. */
  public void runWork() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent work;
    while ((work = takeWork()) != null) {
      Robolectric.setupService(UploadService.class).onHandleWork(work);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  public Intent takeWork() {
    return WORK.poll();
  }

  /** What the JavaScript side passes to storeConfigurations for this server; flags off. */
  public static Map<String, Object> configuration(VideoServer server, String email, String password) {
    Map<String, Object> configuration = new HashMap<>();
    configuration.put("email", email);
    configuration.put("password", password);
    configuration.put("baseApiUrl", server.baseUrl());
    configuration.put("endpoints", server.endpoints());
    for (String flag : new String[] {"uploadOnStartup", "deleteVideoAfterUpload", "continuousUpload", "uploadOverMobile"}) {
      configuration.put(flag, false);
    }
    return configuration;
  }

  /** The video map that the JavaScript side passes to addFileToQueue. */
  public static Map<String, Object> video(String filePath, String fileName, boolean newlyRecorded) {
    Map<String, Object> video = new HashMap<>();
    video.put("filePath", filePath);
    video.put("fileName", fileName);
    video.put("latitude", 45.5);
    video.put("longitude", 0.0);
    video.put("briefId", 7);
    video.put("newlyRecorded", newlyRecorded);
    return video;
  }

  /** A JavaScript promise: keeps what it was settled with. */
  public static class Answer implements Promise {
    public Object value;
    public String code;

    @Override
    public void resolve(Object value) {
      this.value = value;
    }

    @Override
    public void reject(String code, String message) {
      this.code = code;
    }

    @Override
    public void reject(Throwable throwable) {
      this.code = throwable.toString();
    }
  }
}
