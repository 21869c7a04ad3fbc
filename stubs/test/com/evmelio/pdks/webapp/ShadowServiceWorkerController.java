// Stand-in for the WebView provider's service-worker controller, which Robolectric lacks: a
// Robolectric shadow whose controller keeps the settings that are set.
package com.evmelio.pdks.webapp;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static ServiceWorkerController instance;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    if (instance == null) instance = new Controller();
    return instance;
  }

  @Resetter
  public static void reset() {
    instance = null;
  }

  private static final class Controller extends ServiceWorkerController {
    private final ServiceWorkerWebSettings settings = new Settings();

    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return settings;
    }

    /**
     * Ignores the client, unlike the platform controller, which routes service-worker requests to
     * it.
     */
    @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
  }

  private static final class Settings extends ServiceWorkerWebSettings {
    /**
     * Starts at 0, not the platform default WebSettings.LOAD_DEFAULT (-1).
     */
    private int cacheMode;
    private boolean allowContentAccess = true;
    private boolean allowFileAccess = true;
    private boolean blockNetworkLoads;

    @Override public void setCacheMode(int mode) { cacheMode = mode; }
    @Override public int getCacheMode() { return cacheMode; }
    @Override public void setAllowContentAccess(boolean allow) { allowContentAccess = allow; }
    @Override public boolean getAllowContentAccess() { return allowContentAccess; }
    @Override public void setAllowFileAccess(boolean allow) { allowFileAccess = allow; }
    @Override public boolean getAllowFileAccess() { return allowFileAccess; }
    @Override public void setBlockNetworkLoads(boolean flag) { blockNetworkLoads = flag; }
    @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
  }
}
