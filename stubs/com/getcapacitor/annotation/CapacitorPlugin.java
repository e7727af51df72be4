/* Stand-in for Capacitor's @CapacitorPlugin: the name the JS side calls the plugin by. */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}
