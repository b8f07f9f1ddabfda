// Stand-in for Google Play services' LocationRequest and its Builder. Over the one GPS provider,
// only the interval is used; priority and minimum interval are taken and left aside.
package com.google.android.gms.location;

public class LocationRequest {
  private final long interval;

  private LocationRequest(long interval) { this.interval = interval; }

  public long getIntervalMillis() { return interval; }

  public static class Builder {
    private final long interval;

    public Builder(int priority, long intervalMillis) { interval = intervalMillis; }

    public Builder setMinUpdateIntervalMillis(long millis) { return this; }

    public LocationRequest build() { return new LocationRequest(interval); }
  }
}
