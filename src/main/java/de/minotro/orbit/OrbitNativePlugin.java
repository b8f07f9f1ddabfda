/*
 * The web front end calls start, stop, configured, pin and crashOk, and each hands off to
 * OrbitTracker, OrbitWidget or OrbitCrash and then resolves the call. The other way, emitLocation
 * and emitCrash build JSObjects and send them through the static instance that load sets, so they
 * can be called from code that holds no plugin reference.
 */
package de.minotro.orbit;

import android.location.Location;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The bridge through which the web front end drives the native parts: tracking, the widget's pin
 * and crash detection. Fixes and suspected crashes go back to it as events.
 */
@CapacitorPlugin(name = "OrbitNative")
public class OrbitNativePlugin extends Plugin {
  // The loaded plugin, for the events of the service. null until the bridge loads it.
  private static volatile OrbitNativePlugin instance;

  @Override public void load() { instance = this; }

  // OrbitTracker stops itself when url or secret is missing, so there is no check here.
  @PluginMethod public void start(PluginCall call) {
    // A missing option reaches OrbitTracker.start as null from getString.
    OrbitTracker.start(getContext(), call.getString("url"), call.getString("key"), call.getString("device"), call.getString("secret"));
    call.resolve();
  }

  @PluginMethod public void stop(PluginCall call) { OrbitTracker.stop(getContext()); call.resolve(); }

  @PluginMethod public void configured(PluginCall call) {
    call.resolve(new JSObject().put("configured", OrbitTracker.configured(getContext())));
  }

  // Without an id the widget's pin is lifted.
  @PluginMethod public void pin(PluginCall call) { OrbitWidget.pin(getContext(), call.getLong("id")); call.resolve(); }

  // The user says they are fine: a suspected crash is dropped before it is reported.
  @PluginMethod public void crashOk(PluginCall call) {
    // crash() may give null; the call still resolves.
    OrbitCrash c = OrbitTracker.crash();
    if (c != null) c.disarm();
    call.resolve();
  }

  static void emitLocation(Location l, float kmh) {
    JSObject e = new JSObject().put("lat", l.getLatitude()).put("lon", l.getLongitude())
      .put("acc", l.getAccuracy()).put("kmh", kmh).put("at", l.getTime());
    // heading is only present when the fix has a bearing, so the web side must treat it as
    // optional; at is the fix time in epoch milliseconds.
    if (l.hasBearing()) e.put("heading", l.getBearing());
    emit("location", e);
  }

  static void emitCrash(float g, float kmh) { emit("crash", new JSObject().put("g", g).put("kmh", kmh)); }

  // Nothing goes out while no plugin is loaded.
  private static void emit(String event, JSObject data) {
    OrbitNativePlugin p = instance;
    if (p != null) p.notifyListeners(event, data);
  }
}
