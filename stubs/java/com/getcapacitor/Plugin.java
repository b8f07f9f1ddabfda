// Stand-in for Capacitor's Plugin: the base of a native plugin, with its context and the event
// listeners that the host (the web front end) added.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {
  Context context;
  private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

  public Context getContext() { return context; }

  /** Called once the plugin has its context. */
  public void load() {}

  /** The host's side: the web front end listens to an event of this plugin. */
  public void addListener(String event, Consumer<JSObject> listener) {
    listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /**
   * Calls listeners directly on this thread, where Capacitor instead sends the event over its
   * bridge.
   */
  protected void notifyListeners(String event, JSObject data) {
    for (Consumer<JSObject> l : listeners.getOrDefault(event, List.of())) l.accept(data);
  }
}
