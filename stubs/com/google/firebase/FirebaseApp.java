// Stand-in for Firebase, which is not served: initialising it sets up nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  public static FirebaseApp initializeApp(Context context) {
    return new FirebaseApp();
  }
}
