/* Stand-in for Capacitor's @PluginMethod: marks the methods that the JS side may call. */
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod { }
