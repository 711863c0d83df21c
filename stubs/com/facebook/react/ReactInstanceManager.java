// Stand-in for React Native's ReactInstanceManager: when the host activity first resumes it
// builds the ReactApplicationContext over the application and creates every package's native
// modules in it, as React Native does when its activity starts; the context outlives the activity.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private ReactApplicationContext currentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  public void onHostResume(Activity activity) {
    if (currentReactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : packages) {
        context.registerNativeModules(reactPackage.createNativeModules(context));
      }
      currentReactContext = context;
    }
    currentReactContext.onHostResume(activity);
  }

  public void onHostDestroy() {
    if (currentReactContext != null) {
      currentReactContext.onHostDestroy();
    }
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }
}
