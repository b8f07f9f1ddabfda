/*
 * Each fix passed to onLocation updates the remembered fix and speed, and the first one at 30 km/h
 * or more registers this class as accelerometer listener. onSensorChanged turns each reading into
 * g, tells the web app on the first one of 4 g or more, and queues report on the main looper 30 s
 * later. report sends the peak and the latest fix through the tracker and then disarms. disarm,
 * reached from the plugin's crashOk, resets armed and peak and removes the queued report, so the
 * next fast fix arms again.
 */
package de.minotro.orbit;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

/**
 * Crash detection. A fix at 30 km/h or more arms it: it then listens to the accelerometer. An
 * impact of 4 g or more is a suspected crash; the web app is told at once, and unless disarm()
 * comes within 30 s, a crash device event goes to the server.
 */
class OrbitCrash implements SensorEventListener {
  private final OrbitTracker tracker;
  private final SensorManager sm;
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean armed;
  private Location last;
  private float kmh;
  /**
   * The strongest impact in g since the suspected crash, 0 while there is none.
   */
  private float peak;

  /**
   * Kept in one field so that removeCallbacks in disarm finds the same Runnable that postDelayed
   * queued; a fresh method reference would not match it.
   */
  private final Runnable report = this::report;

  OrbitCrash(OrbitTracker t) {
    tracker = t;
    sm = t.getSystemService(SensorManager.class);
  }

  void onLocation(Location l, float kmh) {
    last = l; this.kmh = kmh;
    // Once armed, slower fixes leave it armed; only disarm stops the listener.
    if (armed || kmh < 30) return;
    // Without an accelerometer there is no crash detection.
    Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // When registration fails, armed stays false and the next fix at 30 km/h or more tries again.
    if (acc != null) armed = sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
  }

  @Override public void onSensorChanged(SensorEvent e) {
    // Length of the three-axis vector over standard gravity: values (0, 49.03, 0) give 5.0, while
    // a phone at rest reads about 1.
    float g = (float) Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]) / SensorManager.GRAVITY_EARTH;
    if (g < 4) return;
    // During the grace period further impacts only raise the peak, so the web app hears once per
    // suspected crash.
    if (peak > 0) { peak = Math.max(peak, g); return; }
    peak = g;
    OrbitNativePlugin.emitCrash(g, kmh);
    main.postDelayed(report, 30000);
  }

  // The grace period passed without disarm(): the server gets the crash with the last fix.
  private void report() {
    // kmh is from the latest fix, which may differ from the speed sent with the crash event.
    tracker.deviceEvent("crash", last, "{\"g\":" + peak + ",\"kmh\":" + kmh + "}");
    disarm();
  }

  @Override public void onAccuracyChanged(Sensor s, int accuracy) {}

  // Stops listening and drops a suspected crash.
  void disarm() {
    if (armed) sm.unregisterListener(this);
    armed = false; peak = 0;
    main.removeCallbacks(report);
  }
}
