// Stand-in for Firebase Crashlytics, which is not served: no crash report is kept, so there is
// none to send.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void sendUnsentReports() {
  }
}
