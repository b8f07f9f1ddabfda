// Stand-in for Google Play services' LocationServices: Play services is a host program that this
// machine lacks, so the fused client here runs over Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
  public static FusedLocationProviderClient getFusedLocationProviderClient(Context ctx) {
    return new FusedLocationProviderClient(ctx);
  }
}
