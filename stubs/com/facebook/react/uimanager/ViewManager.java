// Stand-in for React Native's ViewManager; the uploader has none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
