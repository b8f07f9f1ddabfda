/*
 * Checks the crash path end to end. drive adds an accelerometer to Robolectric's SensorManager,
 * starts tracking, arms OrbitCrash with a 50 km/h fix and sends a 3 g and a 5 g reading. The first
 * test moves the main looper's clock across the 30 s grace period and checks the event at the
 * backend; the second calls crashOk first and expects nothing.
 */
package de.minotro.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class CrashTest extends OrbitTestBase {
  final List<JSObject> crashes = new CopyOnWriteArrayList<>();

  @Test public void impactAtSpeedIsReportedAfterTheGracePeriod() throws Exception {
    drive();
    later(Duration.ofSeconds(29));
    // Real time for any event that did go out to reach the backend's thread before the empty
    // check.
    Thread.sleep(200);
    assertTrue(backend.events.isEmpty());
    // 29 s plus 1 s reaches the 30000 ms delay, so report runs now.
    later(Duration.ofSeconds(1));
    await(() -> backend.events.size() == 1);
    JSONObject e = backend.events.get(0);
    assertEquals("crash", e.getString("p_kind"));
    assertEquals(52.52, e.getDouble("p_lat"), 1e-9);
    assertEquals(5, e.getJSONObject("p_data").getDouble("g"), 0.01);
    assertEquals(50, e.getJSONObject("p_data").getDouble("kmh"), 0.01);
  }

  @Test public void crashOkCancelsTheReport() throws Exception {
    drive();
    call("crashOk", new JSObject());
    later(Duration.ofMinutes(1));
    Thread.sleep(300);
    assertTrue(backend.events.isEmpty());
  }

  // At 50 km/h, a 3 g bump, then a 5 g impact: the web front end hears of the impact at once.
  void drive() throws Exception {
    SensorManager sm = app.getSystemService(SensorManager.class);
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    // The sensor has to exist before the fix arms OrbitCrash, which looks up the default
    // accelerometer then.
    shadowOf(sm).addSensor(acc);
    screen.get().getPlugin("OrbitNative").addListener("crash", crashes::add);
    startTracking("s1");
    fix(52.52, 13.40, 50);
    for (float g : new float[] { 3, 5 })
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
        .setTimestamp(1).setValues(new float[] { 0, g * SensorManager.GRAVITY_EARTH, 0 }).build());
    assertEquals(1, crashes.size());
    assertEquals(5, crashes.get(0).getDouble("g"), 0.01);
  }
}
