// Stand-in for Firebase's FirebaseApp (Google's servers are not to be had here): only the member
// MainActivity calls.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
  private static final FirebaseApp DEFAULT = new FirebaseApp();

  private FirebaseApp() {}

  /** The default app exists when the app's resources give a non-empty google_app_id. */
  public static List<FirebaseApp> getApps(Context context) {
    int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
    boolean configured = id != 0 && !context.getString(id).isEmpty();
    return configured ? Collections.singletonList(DEFAULT) : Collections.emptyList();
  }
}
