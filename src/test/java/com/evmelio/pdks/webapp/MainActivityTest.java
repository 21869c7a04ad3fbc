/*
 * Checks MainActivity's WebView host through Robolectric shadows: the start-up load, the cookie
 * and user agent, the failure panel with its retry, which navigations leave the app, camera and
 * geolocation grants, the notification reminder, downloads, back and teardown. Each test calls
 * start() first to get the root layout and the WebView, then invokes the WebView's client
 * callbacks directly as the page would. System permission answers go through answerPermissions,
 * which keeps the app's granted state in step with the result delivered. ORIGIN, ENTRY, request()
 * and Prompt are shared with BridgesTest.
 */
package com.evmelio.pdks.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The only origin the activity treats as its own; the tests show other hosts and plain http are
   * treated as foreign.
   */
  static final String ORIGIN = "https://attendance-app.example";
  /**
   * The URL loaded at start and after a retry.
   */
  static final String ENTRY = ORIGIN + "/mobil/?ster_apk=1";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ViewGroup root;
  private WebView web;

  /**
   * The root layout is the content view's first child; the WebView sits at its index 0.
   */
  private void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    activity = controller.get();
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
  }

  /**
   * The failure panel is the root's child at index 2: a TextView message at 0 and a retry button
   * at 1.
   */
  private View failure() {
    return root.getChildAt(2);
  }

  /**
   * Sets the shadow app's permission state before the callback, so code that checks permissions
   * again sees the same answer; results use 0 for granted and -1 for denied, as PackageManager
   * does.
   */
  private void answerPermissions(int requestCode, boolean granted, String... permissions) {
    Application app = RuntimeEnvironment.getApplication();
    if (granted) shadowOf(app).grantPermissions(permissions);
    else shadowOf(app).denyPermissions(permissions);
    int[] results = new int[permissions.length];
    Arrays.fill(results, granted ? 0 : -1);
    activity.onRequestPermissionsResult(requestCode, permissions, results);
  }

  @Test
  public void startLoadsEntryWithInstallationCookieAndUserAgent() {
    start();
    assertEquals(ENTRY, shadowOf(web).getLastLoadedUrl());
    String cookie = CookieManager.getInstance().getCookie(ENTRY);
    assertTrue(cookie, cookie.matches("ster_device_identity_v1=[a-f0-9]{32}"));
    assertTrue(web.getSettings().getUserAgentString().contains(" SterPDKSAndroid/1 SterAppVersion/1.0.3 SterModel/"));
    assertEquals(View.GONE, failure().getVisibility());
    assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("ster_pdks"));

    CookieManager.getInstance().removeAllCookies(null);
    start();
    assertEquals(cookie, CookieManager.getInstance().getCookie(ENTRY));
  }

  @Test
  public void mainFrameErrorShowsFailureAndRetryLoadsEntry() {
    start();
    shadowOf(web).getWebViewClient().onReceivedError(web, request(ORIGIN + "/mobil/x.js", false), null);
    assertEquals(View.GONE, failure().getVisibility());

    web.loadUrl(ORIGIN + "/mobil/other");
    shadowOf(web).getWebViewClient().onReceivedError(web, request(ORIGIN + "/mobil/other", true), null);
    ViewGroup failure = (ViewGroup) failure();
    assertEquals(View.VISIBLE, failure.getVisibility());
    assertTrue(((TextView) failure.getChildAt(0)).getText().toString().startsWith("PDKS açılamadı."));

    assertTrue(failure.getChildAt(1).performClick());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, failure.getVisibility());
    assertEquals(ENTRY, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void navigationLeavesOnlyForAppPages() {
    start();
    assertFalse(overrides(ORIGIN + "/mobil/rapor", true));
    assertTrue(overrides("https://other.example/mobil/", true));
    assertTrue(overrides(ORIGIN + "/admin/", true));
    assertTrue(overrides(ORIGIN + "/mobil", true));
    assertTrue(overrides("http://attendance-app.example/mobil/", true));
    assertFalse(overrides("https://other.example/frame", false));
  }

  private boolean overrides(String url, boolean mainFrame) {
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, mainFrame));
  }

  @Test
  public void cameraGrantsVideoOnlyFromTrustedOrigin() {
    start();
    Page camera = new Page(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(camera);
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    answerPermissions(1, true, Manifest.permission.CAMERA);
    assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), Arrays.asList(camera.granted));

    Page other = new Page("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    Page audio = new Page(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(other);
    shadowOf(web).getWebChromeClient().onPermissionRequest(audio);
    assertTrue(other.denied && audio.denied);

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    Page refused = new Page(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(refused);
    answerPermissions(1, false, Manifest.permission.CAMERA);
    assertTrue(refused.denied);
    assertNull(refused.granted);
  }

  @Test
  public void geolocationAnswersTrustedOriginOnce() {
    start();
    Prompt first = new Prompt();
    Prompt second = new Prompt();
    Prompt other = new Prompt();
    shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(ORIGIN + "/", first);
    shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(ORIGIN + "/", second);
    shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/", other);
    assertEquals(Boolean.FALSE, second.allowed);
    assertEquals(Boolean.FALSE, other.allowed);
    assertNull(first.allowed);
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

    answerPermissions(2, true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    assertEquals(Boolean.TRUE, first.allowed);
  }

  @Test
  public void notificationReminderAsksAndGrantPostsTestNotification() {
    NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    shadowOf(notifications).setNotificationsEnabled(false);
    start();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Bildirimler kapalı", shadowOf(dialog).getTitle().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf(notifications).setNotificationsEnabled(true);
    answerPermissions(3, true, Manifest.permission.POST_NOTIFICATIONS);
    assertNotNull(shadowOf(notifications).getNotification(1));
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("sterAndroidNotificationPermissionChanged"));
  }

  @Test
  public void notificationReminderOpensSettingsOnceAskedWithoutRationale() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    app.getSharedPreferences("installation", 0).edit().putBoolean("notification_prompted", true).commit();
    start();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void downloadShowsToast() {
    start();
    shadowOf(web).getDownloadListener().onDownloadStart(ORIGIN + "/mobil/a.pdf", "", "", "application/pdf", 1);
    assertEquals("Bu sürümde dosya indirme kullanılamıyor.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backGoesBackInPageThenFinishes() {
    start();
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void destroyDeniesPendingCameraClosesPushPortAndDestroysWebView() {
    start();
    shadowOf(web).getWebViewClient().onPageFinished(web, ENTRY);
    Page camera = new Page(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(camera);
    controller.pause().stop().destroy();
    assertTrue(camera.denied);
    assertTrue(shadowOf(web).getCreatedPorts().get(0)[0].isClosed());
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  /**
   * A fixed GET request with no headers, gesture or redirect, for feeding URLs to the
   * WebViewClient callbacks.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** The page's media request. */
  private static final class Page extends PermissionRequest {
    private final Uri origin;
    private final String[] resources;
    /**
     * Null until grant is called; holds exactly the resources the activity granted.
     */
    String[] granted;
    /**
     * Set once deny is called; a request can end with denied true and granted still null.
     */
    boolean denied;

    Page(String origin, String... resources) {
      this.origin = Uri.parse(origin);
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  /** The page's geolocation callback. */
  static final class Prompt implements GeolocationPermissions.Callback {
    /**
     * Null while the prompt is unanswered, then the allow value from the last invoke.
     */
    Boolean allowed;

    @Override public void invoke(String origin, boolean allow, boolean retain) {
      allowed = allow;
    }
  }
}
