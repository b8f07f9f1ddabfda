/*
 * Hosts the web front end in Capacitor's bridge with OrbitNativePlugin registered, and tells
 * OrbitTracker whether the screen is in front; tests call pause on this activity to put tracking
 * into its hidden mode.
 */
package de.minotro.orbit;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's one screen: Capacitor's bridge hosting the web front end, with the native plugin.
 */
public class MainActivity extends BridgeActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before the bridge loads them in super.onCreate.
    registerPlugin(OrbitNativePlugin.class);
    super.onCreate(savedInstanceState);
  }

  // The visibility that adaptive tracking and OrbitPush read.
  @Override protected void onResume() { super.onResume(); OrbitTracker.setVisible(true); }
  @Override protected void onPause() { OrbitTracker.setVisible(false); super.onPause(); }
}
