// Stand-in for the WebView provider's web message listeners, which Robolectric lacks: a
// Robolectric shadow that keeps each listener by WebView and name, so that a caller acting as the
// page can look it up and post to it.
package com.evmelio.pdks.webapp;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new HashMap<>();

  @Implementation
  public static void addWebMessageListener(
      WebView webView, String jsObjectName, Set<String> allowedOriginRules,
      WebViewCompat.WebMessageListener listener) {
    listeners.computeIfAbsent(webView, view -> new HashMap<>()).put(jsObjectName, listener);
  }

  public static WebViewCompat.WebMessageListener getWebMessageListener(WebView webView, String jsObjectName) {
    Map<String, WebViewCompat.WebMessageListener> named = listeners.get(webView);
    return named == null ? null : named.get(jsObjectName);
  }

  @Resetter
  public static void reset() {
    listeners.clear();
  }
}
