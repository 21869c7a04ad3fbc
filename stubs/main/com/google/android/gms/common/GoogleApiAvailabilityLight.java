// Stand-in for Google Play services' GoogleApiAvailabilityLight (a device service not to be had
// here): only the members MainActivity calls.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailabilityLight {
  private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

  public static GoogleApiAvailabilityLight getInstance() {
    return INSTANCE;
  }

  /** SUCCESS when the Play services package is installed, else SERVICE_MISSING. */
  public int isGooglePlayServicesAvailable(Context context) {
    try {
      context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return ConnectionResult.SUCCESS;
    } catch (PackageManager.NameNotFoundException missing) {
      return ConnectionResult.SERVICE_MISSING;
    }
  }
}
