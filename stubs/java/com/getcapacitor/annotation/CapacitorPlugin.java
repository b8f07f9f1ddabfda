// Stand-in for Capacitor's @CapacitorPlugin: names the plugin that the web front end calls.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lacks Capacitor's permissions element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();
}
