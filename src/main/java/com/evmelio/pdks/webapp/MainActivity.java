/*
 * Hosts one full-screen WebView held to the site's /mobil/ pages and links it to Android
 * permissions and push messaging. onCreate builds the views and notification channel, then
 * loadEntry writes a persistent installation-id cookie and loads the entry URL only after the
 * cookie is accepted. Navigation, camera and geolocation requests from the page are checked
 * against the single trusted origin before any runtime permission is asked. Every permission
 * answer comes back through onRequestPermissionsResult, which settles whichever waiter matches the
 * request code. After each app page loads, a new message port lets the page read notification
 * state and fetch a Firebase token, and a reminder dialog shows at most once until the activity
 * stops.
 */
package com.evmelio.pdks.webapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	private static final String ORIGIN = "https://attendance-app.example";
	private static final String HOST = "attendance-app.example";
	/**
	 * Entry URL, and also the URL the identity cookie is set against, so the cookie's /mobil/ path
	 * covers it.
	 */
	private static final String ENTRY = ORIGIN + "/mobil/?ster_apk=1";
	/**
	 * Request codes route results in onRequestPermissionsResult; LOCATION_REQUEST is shared by
	 * page geolocation prompts and QR location requests.
	 */
	private static final int CAMERA_REQUEST = 1;
	private static final int LOCATION_REQUEST = 2;
	private static final int NOTIFICATION_REQUEST = 3;
	private static final String NOTIFICATION_CHANNEL = "ster_pdks";
	/**
	 * Key in the "installation" preferences marking that the notification permission was already
	 * requested once.
	 */
	private static final String NOTIFICATION_PROMPTED = "notification_prompted";

	private WebView web;
	private ProgressBar loading;
	private LinearLayout failure;
	private TextView failureText;
	/**
	 * At most one camera and one geolocation request wait at a time; a second one that arrives
	 * while one is waiting is refused at once.
	 */
	private PermissionRequest pendingCamera;
	private GeolocationPermissions.Callback pendingLocation;
	/**
	 * Kept alongside pendingLocation because the callback must be invoked with the same origin
	 * string it was prompted for.
	 */
	private String locationOrigin;
	private AndroidQrLocation qrLocation;
	/**
	 * Host end of the current push channel; replaced on each app page load, and callbacks compare
	 * against it to ignore older ports.
	 */
	private WebMessagePort pushPort;
	private AlertDialog notificationReminder;
	/**
	 * Non-null while a location dialog started by requestQrLocationPermission is open.
	 */
	private Runnable locationPermissionResult;
	/**
	 * Set just before opening notification settings so the next onPostResume and onStop leave the
	 * reminder state alone.
	 */
	private boolean openingNotificationSettings;
	/**
	 * Limits the reminder to one showing per foreground stay; cleared in onStop only when no
	 * dialog or permission flow is in progress.
	 */
	private boolean notificationReminderShown;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.rgb(245, 247, 251));
		// Pads the root by the system bar insets so every child sits clear of them; the insets are
		// returned unconsumed.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(
				insets.getSystemWindowInsetLeft(),
				insets.getSystemWindowInsetTop(),
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom()
			);
			return insets;
		});
		setContentView(root);
		// Creating a channel that already exists updates it rather than adding another, so running
		// this on each start is harmless.
		NotificationChannel channel = new NotificationChannel(
			NOTIFICATION_CHANNEL,
			"STER PDKS",
			NotificationManager.IMPORTANCE_DEFAULT
		);
		notifications().createNotificationChannel(channel);

		loading = new ProgressBar(this);
		FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER);

		failure = new LinearLayout(this);
		failure.setOrientation(LinearLayout.VERTICAL);
		failure.setGravity(Gravity.CENTER);
		failure.setPadding(dp(24), dp(24), dp(24), dp(24));
		failureText = new TextView(this);
		failureText.setTextColor(Color.rgb(32, 58, 131));
		failureText.setTextSize(17);
		failureText.setGravity(Gravity.CENTER);
		Button retry = new Button(this);
		retry.setText("Tekrar dene");
		// Retry reruns the whole entry sequence, including the cookie write.
		retry.setOnClickListener(v -> loadEntry());
		failure.addView(failureText);
		failure.addView(retry);

		// If creating or configuring the WebView throws, web stays null and loadEntry shows the
		// failure panel instead of loading.
		try {
			web = new WebView(this);
			root.addView(web, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			));
			configureWeb();
		} catch (RuntimeException ignored) {
			web = null;
		}
		// Added after the WebView so the spinner and failure panel draw above it.
		root.addView(loading, loadingParams);
		root.addView(failure, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));
		loadEntry();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWeb() {
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		// File and content access are off, and https pages may not pull in http subresources.
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// Every load goes to the network, bypassing the cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The device label is URI-encoded so spaces or symbols in a model name can't break the
		// user agent.
		settings.setUserAgentString(
			settings.getUserAgentString()
				+ " SterPDKSAndroid/1 SterAppVersion/1.0.3 SterModel/"
				+ Uri.encode(deviceLabel())
		);
		// Service workers have their own settings, so the same file and content restrictions are
		// applied there too.
		ServiceWorkerController.getInstance().getServiceWorkerWebSettings().setAllowFileAccess(false);
		ServiceWorkerController.getInstance().getServiceWorkerWebSettings().setAllowContentAccess(false);

		CookieManager cookies = CookieManager.getInstance();
		cookies.setAcceptCookie(true);
		cookies.setAcceptThirdPartyCookies(web, false);
		// The location listener is added only when supported; otherwise qrLocation stays null and
		// onPause and onDestroy skip it.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
			qrLocation = new AndroidQrLocation(this);
			WebViewCompat.addWebMessageListener(
				web,
				"SterAndroidLocation",
				Collections.singleton(ORIGIN),
				(view, message, sourceOrigin, isMainFrame, replyProxy) -> {
					// On top of the listener's origin filter, only main-frame messages from a
					// current app page are handled, and only while the activity isn't finishing.
					if (
						isMainFrame &&
						isTrustedOrigin(sourceOrigin) &&
						isAppPage(Uri.parse(view.getUrl())) &&
						!isFinishing()
					) {
						qrLocation.handle(message.getData(), replyProxy);
					}
				}
			);
		}

		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Subframe loads are left to the WebView; a main-frame navigation anywhere but an
				// app page returns true and so never happens.
				if (!request.isForMainFrame()) return false;
				return !isAppPage(request.getUrl());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The spinner hides on any finished page, app page or not.
				loading.setVisibility(View.GONE);
				if (isAppPage(Uri.parse(url))) {
					// A new document has no port, so the bridge is rebuilt after each app page
					// load.
					connectPushBridge(view);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Subresource failures are ignored; only a failed main-frame load shows the
				// failure panel.
				if (request.isForMainFrame()) {
					showFailure("PDKS açılamadı. İnternet bağlantınızı kontrol edin.");
				}
			}

		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// Handled on the UI thread, where pendingCamera is read and permissions are
				// requested.
				runOnUiThread(() -> requestCamera(request));
			}

			@Override
			public void onPermissionRequestCanceled(PermissionRequest request) {
				if (pendingCamera == request) pendingCamera = null;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				Uri sourceUri = Uri.parse(origin);
				// Untrusted origins are refused, and so is a second prompt while one is already
				// waiting.
				if (!isTrustedOrigin(sourceUri) || pendingLocation != null) {
					callback.invoke(origin, false, false);
					return;
				}
				// With coarse or fine location already granted the prompt is answered at once,
				// with retain false so the WebView asks again next time.
				if (hasLocation()) {
					callback.invoke(origin, true, false);
					return;
				}
				pendingLocation = callback;
				locationOrigin = origin;
				// A QR location request already open shares LOCATION_REQUEST, and its result
				// settles this prompt too.
				if (locationPermissionResult != null) return;
				requestPermissions(
					new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION
					},
					LOCATION_REQUEST
				);
			}

			@Override
			public void onGeolocationPermissionsHidePrompt() {
				// The WebView withdrew the prompt, so the stored callback is dropped without being
				// invoked.
				pendingLocation = null;
				locationOrigin = null;
			}
		});
		// Downloads are not supported; each download request only shows a toast.
		web.setDownloadListener((url, agent, disposition, mimeType, length) ->
			Toast.makeText(this, "Bu sürümde dosya indirme kullanılamıyor.", Toast.LENGTH_LONG).show()
		);
	}

	/**
	 * Keeps port 0 of a new channel and hands port 1 to the page in a "ster-pdks-push-v1" message
	 * targeted at ORIGIN. The page sends the strings "state" or "token"; each reply is a one-key
	 * JSON object from pushReply.
	 */
	private void connectPushBridge(WebView view) {
		// Closing the previous port stops an old page's channel from being answered.
		if (pushPort != null) pushPort.close();
		WebMessagePort[] ports = view.createWebMessageChannel();
		pushPort = ports[0];
		pushPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
			@Override
			public void onMessage(WebMessagePort port, WebMessage message) {
				if (port != pushPort) return;
				String request = message.getData();
				// Push counts as supported only when a Firebase app is initialized and Google Play
				// services reports SUCCESS.
				boolean supported = !FirebaseApp.getApps(MainActivity.this).isEmpty() &&
					GoogleApiAvailabilityLight.getInstance()
					.isGooglePlayServicesAvailable(MainActivity.this) == ConnectionResult.SUCCESS;
				// With push supported and notifications on, "state" gets {"state":"granted"};
				// without Play services it gets {"state":"unsupported"}.
				if ("state".equals(request)) {
					String state = !supported ? "unsupported" :
						notificationsEnabled() ? "granted" : "denied";
					port.postMessage(new WebMessage(pushReply("state", state)));
					return;
				}
				// Any other request is ignored with no reply.
				if (!"token".equals(request)) return;
				if (!supported || !notificationsEnabled()) {
					port.postMessage(new WebMessage(pushReply(
						"error",
						"Telefon bildirim bağlantısı kapalı."
					)));
					return;
				}
				// The token arrives asynchronously, so the port is checked again to avoid
				// answering a channel replaced by a later page load.
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
					if (port != pushPort) return;
					String reply = task.isSuccessful() && task.getResult() != null
						? pushReply("token", task.getResult())
						: pushReply("error", "Google bildirim bağlantısı kurulamadı.");
					port.postMessage(new WebMessage(reply));
				});
			}
		});
		view.postWebMessage(
			new WebMessage("ster-pdks-push-v1", new WebMessagePort[] { ports[1] }),
			Uri.parse(ORIGIN)
		);
	}

	/**
	 * Builds a one-entry JSON string such as {"token":"..."}; the checked JSONException is
	 * rethrown unchecked.
	 */
	private static String pushReply(String key, String value) {
		JSONObject reply = new JSONObject();
		try {
			reply.put(key, value);
		} catch (JSONException exception) {
			throw new IllegalArgumentException("Invalid push response", exception);
		}
		return reply.toString();
	}

	private void requestCamera(PermissionRequest request) {
		// Denied unless the origin is trusted, no camera request is waiting and video capture is
		// among the resources; only video capture is ever granted, even if audio was also asked
		// for.
		if (
			!isTrustedOrigin(request.getOrigin()) ||
			pendingCamera != null ||
			!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
		) {
			request.deny();
			return;
		}
		if (hasPermission(Manifest.permission.CAMERA)) {
			request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
			return;
		}
		// Without the permission yet, the request waits here until the CAMERA_REQUEST result
		// arrives.
		pendingCamera = request;
		requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// Only when the user answered and notifications are now on, a test notification is posted
		// and a window event lets the page re-read push state.
		if (requestCode == NOTIFICATION_REQUEST && results.length > 0 && notificationsEnabled()) {
			showNotificationTest();
			if (web != null) {
				web.evaluateJavascript(
					"window.dispatchEvent(new Event('sterAndroidNotificationPermissionChanged'))",
					null
				);
			}
		}
		if (requestCode == CAMERA_REQUEST && pendingCamera != null) {
			// The outcome is read from the current permission rather than the results array, and
			// the waiter is cleared either way.
			if (hasPermission(Manifest.permission.CAMERA)) {
				pendingCamera.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
			} else {
				pendingCamera.deny();
			}
			pendingCamera = null;
		}
		// One LOCATION_REQUEST result settles both waiters: the page's geolocation callback gets
		// the current permission state, then the QR callback runs.
		if (requestCode == LOCATION_REQUEST && pendingLocation != null) {
			pendingLocation.invoke(locationOrigin, hasLocation(), false);
			pendingLocation = null;
			locationOrigin = null;
		}
		if (requestCode == LOCATION_REQUEST && locationPermissionResult != null) {
			Runnable callback = locationPermissionResult;
			// Cleared before running so the callback can start another QR request.
			locationPermissionResult = null;
			callback.run();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Coming back from the settings screen uses up the flag and skips the reminder once.
		if (openingNotificationSettings) {
			openingNotificationSettings = false;
			return;
		}
		// No reminder while a camera or location flow is open, so dialogs don't stack.
		if (
			notificationReminderShown || notificationsEnabled() || isFinishing() || pendingCamera != null ||
			pendingLocation != null
		) return;
		notificationReminderShown = true;
		// canRequest picks the positive button's action: ask for the runtime permission, or open
		// the app's notification settings.
		boolean canRequest = canAskForNotificationPermission();
		notificationReminder = new AlertDialog.Builder(this)
			.setTitle("Bildirimler kapalı")
			.setMessage("STER PDKS için telefon bildirim iznini açabilirsiniz.")
			.setNegativeButton("Daha sonra", null)
			.setPositiveButton(canRequest ? "İzin ver" : "Ayarları aç", (dialog, which) -> {
				if (canRequest) {
					// Recorded before asking, so a later ask needs the system's rationale flag to
					// be true.
					getSharedPreferences("installation", MODE_PRIVATE)
						.edit()
						.putBoolean(NOTIFICATION_PROMPTED, true)
						.apply();
					requestPermissions(
						new String[] { Manifest.permission.POST_NOTIFICATIONS },
						NOTIFICATION_REQUEST
					);
				} else {
					openingNotificationSettings = true;
					startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
						Settings.EXTRA_APP_PACKAGE,
						getPackageName()
					));
				}
			})
			.show();
		// Clearing the field on dismiss lets onStop tell whether the dialog is still up.
		notificationReminder.setOnDismissListener(dialog -> notificationReminder = null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resetting lets the reminder return after the app comes back from the background, unless
		// the stop came from settings, a permission flow or the reminder itself.
		if (
			!openingNotificationSettings && pendingCamera == null && pendingLocation == null &&
			notificationReminder == null
		) notificationReminderShown = false;
	}

	private NotificationManager notifications() {
		return getSystemService(NotificationManager.class);
	}

	/**
	 * Enabled means app notifications are on and the channel, if it exists, isn't set to
	 * IMPORTANCE_NONE; a missing channel counts as enabled.
	 */
	private boolean notificationsEnabled() {
		NotificationChannel channel = notifications().getNotificationChannel(NOTIFICATION_CHANNEL);
		return notifications().areNotificationsEnabled() && (
			channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE
		);
	}

	private boolean canAskForNotificationPermission() {
		// Only Android 13 and later need the runtime permission. Example: never prompted gives
		// true; after one denial the rationale flag is true, so true again; after a later denial
		// it is false and the reminder opens settings instead.
		if (
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
			!hasPermission(Manifest.permission.POST_NOTIFICATIONS)
		) {
			return !getSharedPreferences("installation", MODE_PRIVATE).getBoolean(NOTIFICATION_PROMPTED, false)
				|| shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
		}
		return false;
	}

	private void showNotificationTest() {
		Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL)
			.setSmallIcon(android.R.drawable.ic_dialog_info)
			.setContentTitle("STER PDKS")
			.setContentText("Telefon bildirim izni açıldı.")
			.setAutoCancel(true)
			.build();
		// Fixed id 1, so a repeat replaces the earlier test notification.
		notifications().notify(1, notification);
	}

	private void loadEntry() {
		if (web == null) {
			showFailure("Telefondaki Android WebView kullanılamıyor.");
			return;
		}
		String installationId = installationId();
		if (installationId == null) {
			showFailure("Uygulama kimliği kaydedilemedi. Tekrar deneyin.");
			return;
		}
		failure.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		CookieManager cookies = CookieManager.getInstance();
		// Max-Age 34560000 seconds is 400 days; the cookie is Secure and scoped to /mobil/.
		String cookie = "ster_device_identity_v1=" + installationId +
			"; Path=/mobil/; Max-Age=34560000; SameSite=Lax; Secure";
		// The page loads only inside the setCookie callback, after the cookie was accepted.
		cookies.setCookie(ENTRY, cookie, accepted -> {
			// The callback can arrive after the activity began finishing, when the WebView must
			// not be used.
			if (isFinishing() || isDestroyed()) return;
			if (!Boolean.TRUE.equals(accepted)) {
				showFailure("Uygulama kimliği okunamadı. Tekrar deneyin.");
				return;
			}
			// Flushing persists the cookie to storage before the page requests it.
			cookies.flush();
			web.loadUrl(ENTRY);
		});
	}

	private String installationId() {
		SharedPreferences store = getSharedPreferences("installation", MODE_PRIVATE);
		String existing = store.getString("pdks_id", null);
		// A stored id is reused only if it is exactly 32 lowercase hex characters; anything else
		// is replaced.
		if (existing != null && existing.matches("[a-f0-9]{32}")) return existing;
		String generated = UUID.randomUUID().toString().replace("-", "");
		// A dashless UUID is 32 hex characters; if the write fails null is returned, so an unsaved
		// id is never sent.
		return store.edit().putString("pdks_id", generated).commit() ? generated : null;
	}

	private static String deviceLabel() {
		String model = Build.MODEL == null ? "" : Build.MODEL.trim();
		String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
		// This one model prefix maps to a fixed name; three maker names get a fixed
		// capitalization.
		if (model.toUpperCase(Locale.ROOT).startsWith("SM-A556")) return "Samsung Galaxy A55";
		if (maker.equalsIgnoreCase("Samsung")) maker = "Samsung";
		if (maker.equalsIgnoreCase("Huawei")) maker = "Huawei";
		if (maker.equalsIgnoreCase("Honor")) maker = "Honor";
		// The maker is prepended unless the model already starts with it, case-insensitively:
		// maker "acme", model "X1" gives "acme X1", while model "Acme X1" stays as is; an empty
		// maker leaves the model unchanged.
		if (!model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))) {
			model = (maker + " " + model).trim();
		}
		// Capped at 48 characters.
		return model.length() > 48 ? model.substring(0, 48) : model;
	}

	private static boolean isTrustedOrigin(Uri uri) {
		return uri != null
			&& "https".equals(uri.getScheme())
			&& HOST.equals(uri.getHost())
			&& uri.getUserInfo() == null
			&& (uri.getPort() == -1 || uri.getPort() == 443);
	}

	private static boolean isAppPage(Uri uri) {
		// The path must start with "/mobil/", so "/mobil" alone is not an app page.
		return isTrustedOrigin(uri) && uri.getPath() != null && uri.getPath().startsWith("/mobil/");
	}

	/**
	 * Either coarse or fine location counts as granted.
	 */
	boolean hasLocation() {
		return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
			hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	void requestQrLocationPermission(Runnable callback) {
		// If a location dialog is already open, from a page prompt or an earlier QR request, the
		// callback runs at once instead of waiting.
		if (pendingLocation != null || locationPermissionResult != null) {
			callback.run();
			return;
		}
		locationPermissionResult = callback;
		requestPermissions(
			new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
			},
			LOCATION_REQUEST
		);
	}

	private boolean hasPermission(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private void showFailure(String text) {
		loading.setVisibility(View.GONE);
		failure.setBackgroundColor(Color.rgb(245, 247, 251));
		failureText.setText(text);
		failure.setVisibility(View.VISIBLE);
	}

	private int dp(int value) {
		// Example: at density 2.75, dp(40) is 110 pixels.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onBackPressed() {
		// With the failure panel showing, back goes to the activity instead of the WebView
		// history.
		if (web != null && failure.getVisibility() != View.VISIBLE && web.canGoBack()) {
			web.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		if (qrLocation != null) qrLocation.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Before destroying, waiting camera and geolocation requests are answered with denial so
		// the page isn't left waiting.
		if (qrLocation != null) qrLocation.stop();
		locationPermissionResult = null;
		if (notificationReminder != null) notificationReminder.dismiss();
		if (pushPort != null) {
			pushPort.close();
			pushPort = null;
		}
		if (pendingCamera != null) pendingCamera.deny();
		if (pendingLocation != null) pendingLocation.invoke(locationOrigin, false, false);
		if (web != null) {
			((ViewGroup) web.getParent()).removeView(web);
			web.destroy();
		}
		super.onDestroy();
	}
}
