/* Stand-in for Capacitor's Bridge: the WebView, the loaded plugins and the JS side's entry to them. */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Activity getActivity() { return activity; }

    public WebView getWebView() { return webView; }

    void addPlugin(Class<? extends Plugin> type) throws ReflectiveOperationException {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
    }

    /** Entrada do lado JS: chama o @PluginMethod methodName do plugin pluginId. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) { call.reject("Plugin " + pluginId + " não existe"); return; }
        try {
            Method m = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // This stub invokes the method on the caller's thread, unlike Capacitor, which runs
            // plugin methods on its own background thread.
            m.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("Método " + methodName + " não existe em " + pluginId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
