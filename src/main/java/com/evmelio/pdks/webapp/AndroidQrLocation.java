/*
 * Answers JSON requests from the QR scanner page, sent through a reply proxy, either with the
 * location permission state or with one bounded location read. handle checks and clamps each
 * request and may ask the activity for permission first. start then registers a Reading on the
 * fused and network providers, with a delayed GPS fallback and a timeout, both on the main-thread
 * handler. A reading ends at the first fresh, non-mock fix within 100 metres, at its timeout, or
 * on stop. finish removes it from the shared active set, so each reading replies at most once.
 */
package com.evmelio.pdks.webapp;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded location reads requested by the QR scanner page. */
final class AndroidQrLocation {
  /**
   * Three seconds in nanoseconds; fixes older than this are ignored.
   */
  private static final long MAX_FIX_AGE_NS = 3_000_000_000L;
  private static final int MAX_REQUEST_MS = 8_000;

  private final MainActivity activity;
  private final LocationManager manager;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Set<Reading> active = new HashSet<>();
  /**
   * Allows only one permission prompt at a time; a prompting request that arrives while one is
   * pending gets a permission error at once.
   */
  private boolean permissionPending;

  AndroidQrLocation(MainActivity activity) {
    this.activity = activity;
    this.manager = activity.getSystemService(LocationManager.class);
  }

  void handle(String text, JavaScriptReplyProxy reply) {
    if (text == null || text.length() > 256) return;
    try {
      JSONObject request = new JSONObject(text);
      int id = request.getInt("id");
      String kind = request.getString("kind");
      if ("permission".equals(kind)) {
        send(reply, id, "permission", activity.hasLocation() ? "granted" : "denied");
        return;
      }
      if (!"read".equals(kind)) return;
      // Clamped to 1..8000 ms: 20000 becomes 8000, while 0 or a negative value becomes 1.
      int timeout = Math.max(1, Math.min(MAX_REQUEST_MS, request.getInt("timeoutMs")));
      if (activity.hasLocation()) {
        start(reply, id, timeout);
      } else if (request.optBoolean("prompt") && !permissionPending) {
        permissionPending = true;
        activity.requestQrLocationPermission(() -> {
          permissionPending = false;
          if (activity.hasLocation()) start(reply, id, timeout);
          else send(reply, id, "error", "permission");
        });
      } else {
        send(reply, id, "error", "permission");
      }
    } catch (JSONException exception) {
      // Malformed requests are ignored.
    }
  }

  private void start(JavaScriptReplyProxy reply, int id, int timeout) {
    if (manager == null || !activity.hasLocation()) {
      send(reply, id, "error", "unavailable");
      return;
    }
    Reading reading = new Reading(reply, id);
    active.add(reading);
    boolean cached = reading.listen(LocationManager.FUSED_PROVIDER);
    // The network listen always runs because it is the left operand of the &&. GPS is tried at
    // once only if neither fused nor network could be registered. Otherwise GPS is scheduled: an
    // 8000 ms timeout gives GPS at 3000 ms, and a 4000 ms timeout gives GPS at 2000 ms.
    if (!reading.listen(LocationManager.NETWORK_PROVIDER) && !cached) {
      if (!reading.listen(LocationManager.GPS_PROVIDER)) {
        reading.finish(null, "unavailable");
        return;
      }
    } else {
      // Fall back to GPS later if the faster providers give no usable fix.
      handler.postDelayed(reading.gps, Math.min(3_000, timeout / 2));
    }
    // Posted on both listening paths, so every registered reading ends by its timeout at the
    // latest.
    handler.postDelayed(reading.timeout, timeout);
  }

  void stop() {
    // Iterates over a copy because finish removes entries from active, which would break iteration
    // over the live set.
    for (Reading reading : active.toArray(new Reading[0])) reading.finish(null, "interrupted");
  }

  private static void send(JavaScriptReplyProxy reply, int id, String key, Object value) {
    JSONObject result = new JSONObject();
    try {
      result.put("id", id);
      result.put(key, value);
      reply.postMessage(result.toString());
    } catch (JSONException | IllegalStateException ignored) {
      // The reply channel may no longer be usable.
    }
  }

  private final class Reading implements LocationListener {
    private final JavaScriptReplyProxy reply;
    private final int id;
    private final Runnable gps = () -> listen(LocationManager.GPS_PROVIDER);
    private final Runnable timeout = () -> finish(null, "timeout");

    Reading(JavaScriptReplyProxy reply, int id) {
      this.reply = reply;
      this.id = id;
    }

    boolean listen(String provider) {
      try {
        if (!manager.isProviderEnabled(provider)) return false;
        // Zero time and distance ask for every update the provider gives, delivered on the main
        // looper like the handler callbacks.
        manager.requestLocationUpdates(provider, 0, 0f, this, Looper.getMainLooper());
        return true;
      } catch (IllegalArgumentException | SecurityException ignored) {
        return false;
      }
    }

    @Override public void onLocationChanged(Location location) {
      // Elapsed realtime is not affected by wall-clock changes, and a negative age is rejected
      // below.
      long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
      boolean mocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? location.isMock() : location.isFromMockProvider();
      if (!mocked && age >= 0 && age <= MAX_FIX_AGE_NS && location.hasAccuracy() &&
          location.getAccuracy() >= 0 && location.getAccuracy() <= 100) finish(location, null);
    }

    void finish(Location location, String error) {
      // Makes finish idempotent, so a late fix or timeout after the first result sends nothing.
      if (!active.remove(this)) return;
      handler.removeCallbacks(gps);
      handler.removeCallbacks(timeout);
      manager.removeUpdates(this);
      if (location == null) {
        send(reply, id, "error", error);
        return;
      }
      JSONObject value = new JSONObject();
      try {
        value.put("latitude", location.getLatitude());
        value.put("longitude", location.getLongitude());
        value.put("accuracy", location.getAccuracy());
        // getTime is wall-clock UTC milliseconds, unlike the elapsed-time age check above.
        value.put("timestamp", location.getTime());
        send(reply, id, "position", value);
      } catch (JSONException ignored) {
        send(reply, id, "error", "unavailable");
      }
    }
  }
}
