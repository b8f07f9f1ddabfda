// Stand-in for Google Play services' Task (com.google.android.gms.tasks), with only what OrbitTracker
// calls: a finished task whose result reaches its success listener on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
  private final T result;

  public Task(T result) { this.result = result; }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
    new Handler(Looper.getMainLooper()).post(() -> l.onSuccess(result));
    return this;
  }
}
