/*
 * Covers tracking from the plugin's start to the pings the backend stores: what a ping carries,
 * stopping on rejected credentials and on stop, and how the server's live and paused flags, screen
 * visibility and elapsed time decide which fixes become pings. Each test moves the main looper's
 * clock with later and sleeps briefly in real time before asserting that a ping did not arrive.
 */
package de.minotro.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class TrackingTest extends OrbitTestBase {
  @Test public void sharesTheLocation() throws Exception {
    // Level 45 of scale 50 is 90 percent; plugged 1 is AC power, so the ping is expected to say
    // charging.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
    OrbitTracker t = startTracking("s1");
    assertNotNull(shadowOf(t).getLastForegroundNotification());
    fix(52.52, 13.40, 18);
    await(() -> backend.pings.size() == 1);
    JSONObject p = backend.pings.get(0);
    assertEquals(52.52, p.getDouble("p_lat"), 1e-9);
    assertEquals(13.40, p.getDouble("p_lon"), 1e-9);
    assertEquals(8, p.getInt("p_acc"));
    assertEquals(18, p.getInt("p_kmh"));
    assertEquals(90, p.getInt("p_battery"));
    assertTrue(p.getBoolean("p_charging"));
    JSObject e = locations.get(locations.size() - 1);
    assertEquals(52.52, e.getDouble("lat"), 1e-9);
    assertEquals(18, e.getDouble("kmh"), 0.01);
  }

  @Test public void liveAndPausedAnswersSteerThePings() throws Exception {
    // The flags reach the app only in the answer to a ping, so the first ping's answer switches it
    // to live; paused is set the same way after the third.
    backend.setFlags("d1", false, true);
    startTracking("s1");
    fix(52.52, 13.40, 0);
    await(() -> backend.pings.size() == 1);
    // Live: 5 s and 11 m later is enough, where the moving throttle wants 10 s.
    later(Duration.ofSeconds(5));
    fix(52.5201, 13.40, 0);
    await(() -> backend.pings.size() == 2);
    backend.setFlags("d1", true, false);
    later(Duration.ofSeconds(11));
    fix(52.5210, 13.40, 0);
    await(() -> backend.pings.size() == 3);
    later(Duration.ofSeconds(40));
    fix(52.53, 13.41, 0);
    Thread.sleep(300);
    assertEquals(3, backend.pings.size());
  }

  @Test public void rejectedCredentialsStopTracking() throws Exception {
    startTracking("wrong");
    fix(52.52, 13.40, 0);
    // The backend answers 403 to the wrong secret; the test expects the tracker to drop its
    // settings and stop itself.
    await(() -> !OrbitTracker.configured(app));
    assertNotNull(shadowOf(app).getNextStoppedService());
    assertFalse(call("configured", new JSObject()).getBoolean("configured"));
  }

  @Test public void stopEndsTracking() throws Exception {
    startTracking("s1");
    assertTrue(call("configured", new JSObject()).getBoolean("configured"));
    call("stop", new JSObject());
    assertEquals(OrbitTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertFalse(call("configured", new JSObject()).getBoolean("configured"));
  }

  @Test public void throttleInEachMode() throws Exception {
    startTracking("s1");
    // Visible: moving mode, 10 s and 50 m, or 30 s.
    fix(52.52, 13.40, 0);
    await(() -> backend.pings.size() == 1);
    later(Duration.ofSeconds(11));
    // 0.0003° is about 33 m after 11 s, short of 50 m, so no ping; the next fix comes 31 s after
    // the first ping and passes the 30 s limit.
    fix(52.5203, 13.40, 0);
    later(Duration.ofSeconds(20));
    fix(52.5204, 13.40, 0);
    await(() -> backend.pings.size() == 2);
    assertEquals(52.5204, backend.pings.get(1).getDouble("p_lat"), 1e-9);
    // Hidden: still mode, 10 s and 40 m, or 4 min.
    screen.pause();
    later(Duration.ofSeconds(35));
    // 35 s and about 22 m after the last ping: no ping; two minutes later 0.00045° is about 50 m,
    // past 40 m, so it is sent.
    fix(52.5206, 13.40, 0);
    later(Duration.ofMinutes(2));
    fix(52.52085, 13.40, 0);
    await(() -> backend.pings.size() == 3);
    assertEquals(52.52085, backend.pings.get(2).getDouble("p_lat"), 1e-9);
  }

  @Test public void keepAliveAfterFourMinutes() throws Exception {
    screen.pause();
    startTracking("s1");
    fix(52.52, 13.40, 0);
    await(() -> backend.pings.size() == 1);
    // With no new fix, four minutes of looper time send nothing; by five minutes the last fix is
    // sent again.
    later(Duration.ofMinutes(4));
    Thread.sleep(300);
    assertEquals(1, backend.pings.size());
    later(Duration.ofMinutes(1));
    await(() -> backend.pings.size() == 2);
    assertEquals(52.52, backend.pings.get(1).getDouble("p_lat"), 1e-9);
  }
}
