// Stand-in for React Native's Arguments: makes the maps that cross between JavaScript and
// native code.
package com.facebook.react.bridge;

import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  /** A JavaScript object as native code receives it; nested maps become maps too. */
  @SuppressWarnings("unchecked")
  public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
    WritableNativeMap map = new WritableNativeMap();
    for (Map.Entry<String, Object> entry : objects.entrySet()) {
      Object value = entry.getValue();
      map.put(entry.getKey(), value instanceof Map ? makeNativeMap((Map<String, Object>) value) : value);
    }
    return map;
  }
}
