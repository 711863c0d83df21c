// Stand-in for React Native's WritableNativeArray: an array that native code hands to JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray {
  private final List<ReadableMap> maps = new ArrayList<>();

  public void pushMap(ReadableMap map) {
    maps.add(map);
  }

  public int size() {
    return maps.size();
  }

  public ReadableMap getMap(int index) {
    return maps.get(index);
  }
}
