/*
 * Shared setup for every test: launch aligns Robolectric's clock with real time, starts a Backend
 * on a free local port with devices d1 (secret s1) and d2 (secret s2), grants location and
 * notification permissions, creates MainActivity and records every location event. Tests then call
 * plugin methods through call, start the service with startTracking, inject GPS fixes with fix,
 * and move the main looper with idle, later and await. close destroys the service, if one was
 * started, and shuts the server down.
 */
package de.minotro.orbit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import backend.Backend;

/**
 * The app as the system joins it: MainActivity with the plugin, the web front end's calls through
 * the Capacitor stand-in, the service started from the plugin's intent, fixes through the location
 * stand-in, all against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OrbitTestBase {
  Backend backend;
  Application app;
  ActivityController<MainActivity> screen;
  ServiceController<OrbitTracker> service;
  final List<JSObject> locations = new CopyOnWriteArrayList<>();

  @Before public void launch() throws Exception {
    // The app's clock is Robolectric's; it starts at the real time, as the backend's does.
    ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
    backend = new Backend();
    backend.addDevice("d1", "s1", "Anna");
    backend.addDevice("d2", "s2", "Ben");
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    // setup runs create, start and resume, so the plugin is loaded and the tracker is marked
    // visible before any test step.
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    screen.get().getPlugin("OrbitNative").addListener("location", locations::add);
  }

  @After public void close() throws Exception {
    if (service != null) service.destroy();
    backend.stop();
  }

  /**
   * getResult gives the data the plugin resolved with, for example configured true or false.
   */
  JSObject call(String method, JSObject options) { return screen.get().call("OrbitNative", method, options).getResult(); }

  // The web front end's start after login, then the system starts the service that it asked for.
  OrbitTracker startTracking(String secret) {
    call("start", new JSObject().put("url", backend.url()).put("key", "anon").put("device", "d1").put("secret", secret));
    // The plugin's start leaves an intent with the system; Robolectric only records it, so the
    // service is built from that intent and started here by hand with startId 1.
    service = Robolectric.buildService(OrbitTracker.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    return service.get();
  }

  // A GPS fix at the app's clock; speed in km/h, or none when negative.
  void fix(double lat, double lon, float kmh) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    // Accuracy 8 m is what TrackingTest expects back as p_acc.
    l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(8);
    // In Robolectric's paused looper mode, the app's System.currentTimeMillis() is this clock.
    l.setTime(SystemClock.uptimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    // Location speed is in m/s: 50 km/h becomes 13.89 m/s.
    if (kmh >= 0) l.setSpeed(kmh / 3.6f);
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    idle();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static void later(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

  // Waits for work on the app's and the backend's threads, running the main looper meanwhile; then
  // gives the app a moment to take the answer in.
  static void await(BooleanSupplier done) throws InterruptedException {
    // 500 rounds of at least 10 ms give up after about five seconds.
    for (int i = 0; i < 500; i++) {
      idle();
      if (done.getAsBoolean()) { Thread.sleep(100); idle(); return; }
      Thread.sleep(10);
    }
    fail("timed out");
  }
}
