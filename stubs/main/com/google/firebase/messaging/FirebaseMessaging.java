// Stand-in for Firebase Cloud Messaging (Google's servers are not to be had here): registration
// gives a random token, made on the first call and kept for the process.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private String token;

  private FirebaseMessaging() {}

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  /** A task that completes later on the main looper with this process's token. */
  public Task<String> getToken() {
    if (token == null) {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    return new TokenTask(token);
  }

  private static final class TokenTask extends Task<String> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String result;
    private boolean complete;

    TokenTask(String result) {
      this.result = result;
      handler.post(() -> complete = true);
    }

    @Override public boolean isSuccessful() {
      return complete;
    }

    @Override public String getResult() {
      if (!complete) throw new IllegalStateException("Task is not yet complete");
      return result;
    }

    // Listeners run on the main looper after completion, which was posted first.
    @Override public Task<String> addOnCompleteListener(OnCompleteListener<String> listener) {
      handler.post(() -> listener.onComplete(this));
      return this;
    }
  }
}
