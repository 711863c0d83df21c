/*
 * Registers the uploader with React Native: each call to createNativeModules returns a new list
 * holding one UploaderModule for the given context, and no view managers are supplied.
 */
package com.gartalin.uploader;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class BackgroundUploaderPackage implements ReactPackage {
  @Override
  @Nonnull
  public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new UploaderModule(reactContext));
    return modules;
  }

  @Override
  @Nonnull
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    // The package adds no native UI components, so this is an empty immutable list.
    return Collections.emptyList();
  }
}
