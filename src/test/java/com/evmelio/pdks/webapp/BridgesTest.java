/*
 * Drives MainActivity's two page bridges under Robolectric: a location bridge reached through the
 * web message listener that ShadowWebViewCompat records under the name SterAndroidLocation, and a
 * push bridge reached through the message channel created when a page finishes loading. Each test
 * calls start() first. post() then acts as the page by calling that listener with a Reply that
 * collects the answers, while fix() feeds fake locations through the shadow LocationManager.
 * Timeouts are checked by moving the main looper's clock forward with idle().
 */
package com.evmelio.pdks.webapp;

import static com.evmelio.pdks.webapp.MainActivityTest.ENTRY;
import static com.evmelio.pdks.webapp.MainActivityTest.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
  /**
   * Fine and coarse location together, as granted to the app and as passed in permission results.
   */
  private static final String[] LOCATION = {
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
  };

  private ActivityController<MainActivity> controller;
  private WebView web;

  /**
   * Turns the network provider on before the activity is built, so a read finds a provider unless
   * a test turns it off again; idling afterwards runs work posted during setup before the WebView
   * is looked up.
   */
  private void start() {
    shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    // The WebView is child 0 of the root layout, the same path MainActivityTest uses.
    web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  private Reply post(String message) {
    return post(message, true);
  }

  /**
   * Every message claims ORIGIN as its source; mainFrame false makes it come from a subframe, and
   * the tests expect such a message to get no reply.
   */
  private Reply post(String message, boolean mainFrame) {
    Reply reply = new Reply();
    ShadowWebViewCompat.getWebMessageListener(web, "SterAndroidLocation")
        .onPostMessage(web, new WebMessageCompat(message), Uri.parse(ORIGIN), mainFrame, reply);
    return reply;
  }

  private LocationManager locations() {
    return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
  }

  /**
   * ageMs backdates the fix's elapsed-realtime stamp against the current clock, so ageMs 4000
   * gives a fix 4 seconds old; idle(0) delivers it to listeners before fix returns.
   */
  private void fix(float accuracy, long ageMs, boolean mock) {
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(41.0082);
    location.setLongitude(28.9784);
    location.setAccuracy(accuracy);
    location.setTime(1_700_000_000_000L);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
    location.setMock(mock);
    shadowOf(locations()).simulateLocation(location);
    idle(0);
  }

  /**
   * Moves the main looper's clock forward by ms and runs every task due within that span.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void qrLocationAnswersPermissionAndFreshFix() throws Exception {
    start();
    assertEquals("[{\"id\":1,\"permission\":\"denied\"}]", post("{\"id\":1,\"kind\":\"permission\"}").messages.toString());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    assertEquals("[{\"id\":2,\"permission\":\"granted\"}]", post("{\"id\":2,\"kind\":\"permission\"}").messages.toString());

    Reply read = post("{\"id\":3,\"kind\":\"read\",\"timeoutMs\":5000}");
    fix(12f, 100, false);
    JSONObject position = new JSONObject(read.messages.get(0)).getJSONObject("position");
    assertEquals(41.0082, position.getDouble("latitude"), 1e-9);
    assertEquals(28.9784, position.getDouble("longitude"), 1e-9);
    assertEquals(12.0, position.getDouble("accuracy"), 1e-9);
    assertEquals(1, read.messages.size());
  }

  @Test
  public void qrReadSkipsUnusableFixesAndEndsAtClampedTimeout() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    start();
    for (String provider : new String[] {
      LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER
    }) shadowOf(locations()).setProviderEnabled(provider, false);
    assertEquals("[{\"id\":1,\"error\":\"unavailable\"}]", post("{\"id\":1,\"kind\":\"read\",\"timeoutMs\":5000}").messages.toString());

    shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Reply read = post("{\"id\":2,\"kind\":\"read\",\"timeoutMs\":20000}");
    fix(12f, 4_000, false);
    fix(150f, 0, false);
    fix(12f, 0, true);
    idle(7_999);
    assertEquals(0, read.messages.size());
    idle(1);
    assertEquals("[{\"id\":2,\"error\":\"timeout\"}]", read.messages.toString());
  }

  @Test
  public void qrPromptAsksOnceAndReadGoesOnAfterGrant() throws Exception {
    start();
    Reply first = post("{\"id\":1,\"kind\":\"read\",\"timeoutMs\":5000,\"prompt\":true}");
    Reply second = post("{\"id\":2,\"kind\":\"read\",\"timeoutMs\":5000,\"prompt\":true}");
    assertEquals("[{\"id\":2,\"error\":\"permission\"}]", second.messages.toString());
    assertEquals(2, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
    MainActivityTest.Prompt geolocation = new MainActivityTest.Prompt();
    shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(ORIGIN + "/", geolocation);
    assertNull(geolocation.allowed);
    assertEquals(0, first.messages.size());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    // 0 is PackageManager.PERMISSION_GRANTED for both permissions.
    controller.get().onRequestPermissionsResult(2, LOCATION, new int[] {0, 0});
    fix(12f, 0, false);
    assertTrue(new JSONObject(first.messages.get(0)).has("position"));
    assertEquals(Boolean.TRUE, geolocation.allowed);
  }

  @Test
  public void qrPauseInterruptsAndUntrustedMessagesGetNoReply() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    start();
    Reply read = post("{\"id\":1,\"kind\":\"read\",\"timeoutMs\":5000}");
    controller.pause();
    assertEquals("[{\"id\":1,\"error\":\"interrupted\"}]", read.messages.toString());

    String permission = "{\"id\":2,\"kind\":\"permission\"}";
    assertEquals(0, post("{\"id\":2,").messages.size());
    assertEquals(0, post(permission + " ".repeat(256)).messages.size());
    assertEquals(0, post(permission, false).messages.size());
    web.loadUrl(ORIGIN + "/admin/");
    assertEquals(0, post(permission).messages.size());
  }

  /**
   * Each onPageFinished creates a new port pair; load picks which pair, and index 1 is the end the
   * test then uses as the page.
   */
  private RoboWebMessagePort pagePort(int load) {
    shadowOf(web).getWebViewClient().onPageFinished(web, ENTRY);
    return shadowOf(web).getCreatedPorts().get(load)[1];
  }

  /**
   * The returned list holds every message the port has received so far, so answers pile up across
   * calls: the second call's answer is at index 1, and so on.
   */
  private static List<String> ask(RoboWebMessagePort port, String request) {
    port.postMessage(new WebMessage(request));
    idle(0);
    return port.getReceivedMessages();
  }

  @Test
  public void pushWithoutPlayServicesIsUnsupported() {
    start();
    RoboWebMessagePort page = pagePort(0);
    ask(page, "state");
    assertEquals(List.of("{\"state\":\"unsupported\"}", "{\"error\":\"Telefon bildirim bağlantısı kapalı.\"}"), ask(page, "token"));
  }

  @Test
  public void pushWithPlayServicesAnswersStateAndTokenOnCurrentPort() throws Exception {
    PackageInfo services = new PackageInfo();
    services.packageName = "com.google.android.gms";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
    start();
    RoboWebMessagePort page = pagePort(0);
    assertEquals("{\"state\":\"granted\"}", ask(page, "state").get(0));
    assertTrue(new JSONObject(ask(page, "token").get(1)).getString("token").length() > 0);
    NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    shadowOf(notifications).setNotificationsEnabled(false);
    assertEquals("{\"state\":\"denied\"}", ask(page, "state").get(2));

    // After a second page load the first port goes unanswered, so its history stays at three
    // messages.
    pagePort(1);
    assertEquals(3, ask(page, "state").size());
  }

  /** The page's side of the location bridge. */
  private static final class Reply extends JavaScriptReplyProxy {
    /**
     * Text answers in the order they arrived; byte-array messages are dropped.
     */
    final List<String> messages = new ArrayList<>();

    @Override public void postMessage(String message) { messages.add(message); }
    @Override public void postMessage(byte[] message) {}
  }
}
