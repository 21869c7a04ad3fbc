// Stand-in for Google Play services' OnCompleteListener (a device service not to be had here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
  void onComplete(Task<TResult> task);
}
