// Stand-in for Google Play services' Task (a device service not to be had here): only the members
// MainActivity calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
  public abstract boolean isSuccessful();

  public abstract TResult getResult();

  public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
