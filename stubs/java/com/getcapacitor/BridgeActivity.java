// Stand-in for Capacitor's BridgeActivity, the host of the web front end (a WebView app that is not
// part of this project). It creates and loads the registered plugins, and its host side lets the
// caller act as the web front end: call a plugin method by name and listen to plugin events.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> plugin) { registered.add(plugin); }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> c : registered) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.context = this;
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
        p.load();
      } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
  }

  /** The host's side: the loaded plugin of that name, or null. */
  public Plugin getPlugin(String name) { return plugins.get(name); }

  /** The host's side: the web front end calls plugin.method(options); the call tells the outcome. */
  public PluginCall call(String plugin, String method, JSObject options) {
    PluginCall call = new PluginCall(options);
    Plugin p = plugins.get(plugin);
    Method m = null;
    if (p != null) try { m = p.getClass().getMethod(method, PluginCall.class); } catch (NoSuchMethodException ignored) {}
    if (m == null || !m.isAnnotationPresent(PluginMethod.class)) call.reject(plugin + "." + method + " is not implemented");
    else try { m.invoke(p, call); } catch (ReflectiveOperationException e) { call.reject(String.valueOf(e.getCause())); }
    return call;
  }
}
