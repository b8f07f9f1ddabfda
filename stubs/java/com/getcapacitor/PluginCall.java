// Stand-in for Capacitor's PluginCall: one call from the web front end, its options, and what the
// plugin resolved or rejected, for the host to read.
package com.getcapacitor;

public class PluginCall {
  private final JSObject data;
  private JSObject result;
  private String error;

  public PluginCall(JSObject data) { this.data = data; }

  public String getString(String name) { return data.isNull(name) ? null : data.optString(name); }

  public Long getLong(String name) { return data.isNull(name) ? null : data.optLong(name); }

  public void resolve() { resolve(new JSObject()); }

  public void resolve(JSObject value) { result = value; }

  public void reject(String message) { error = message; }

  /** What the call resolved, or null while it has not. */
  public JSObject getResult() { return result; }

  /** Why the call was rejected, or null. */
  public String getError() { return error; }
}
