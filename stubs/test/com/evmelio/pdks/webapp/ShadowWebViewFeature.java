// Stand-in for the WebView provider's feature list, which Robolectric lacks: a Robolectric shadow
// that reports WEB_MESSAGE_LISTENER supported and every other feature unsupported.
package com.evmelio.pdks.webapp;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  public static boolean isFeatureSupported(String feature) {
    return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
  }
}
