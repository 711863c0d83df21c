// Stand-in for React Native's ReactContext: holds the native modules, the activity that the host
// resumed, and hands each event emitted to JavaScript to where JavaScript would get it, here a
// list per event name that the JavaScript side (the example, the tests) reads.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new HashMap<>();
  private final Map<String, List<Object>> emittedEvents = new HashMap<>();
  private final RCTDeviceEventEmitter emitter = (eventName, data) ->
      getEmittedEvents(eventName).add(data);
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(emitter);
  }

  public synchronized List<Object> getEmittedEvents(String eventName) {
    return emittedEvents.computeIfAbsent(eventName, name -> new ArrayList<>());
  }

  public void registerNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      nativeModules.put(module.getName(), module);
    }
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : nativeModules.values()) {
      if (moduleClass.isInstance(module)) {
        return moduleClass.cast(module);
      }
    }
    return null;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy() {
    currentActivity = null;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }
}
