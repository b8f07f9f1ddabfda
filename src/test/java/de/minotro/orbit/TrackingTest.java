package de.minotro.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;

public class TrackingTest extends OrbitTestBase {
  @Test public void sharesTheLocation() throws Exception {
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
    OrbitTracker t = startTracking();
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
}
