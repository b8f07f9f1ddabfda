// Stand-in for Google Play services' FusedLocationProviderClient, with only the members that
// OrbitTracker calls, over android.location.LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
  private final LocationManager lm;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context ctx) { lm = ctx.getSystemService(LocationManager.class); }

  /**
   * Reads only the GPS provider's last known fix, which can be null, where Play services fuses
   * several sources.
   */
  public Task<Location> getLastLocation() {
    return new Task<>(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
  }

  public void requestLocationUpdates(LocationRequest r, LocationCallback cb, Looper looper) {
    LocationListener l = fix -> cb.onLocationResult(new LocationResult(Collections.singletonList(fix)));
    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, r.getIntervalMillis(), 0, l, looper);
    listeners.put(cb, l);
  }

  public void removeLocationUpdates(LocationCallback cb) {
    LocationListener l = listeners.remove(cb);
    if (l != null) lm.removeUpdates(l);
  }
}
