/* Stand-in for Capacitor's PluginCall: the JS call's options, answered through a Callback. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers through the given Callback rather than a message to the WebView; reject sends null data
 * with the message, and resolve sends data with a null error.
 */
public class PluginCall {

    /** Recebe cada resposta: dados no resolve, mensagem no reject. */
    public interface Callback {
        void result(JSObject data, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public Double getDouble(String name) { return getDouble(name, null); }

    public Double getDouble(String name, Double defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? (Double) ((Number) v).doubleValue() : defaultValue;
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        JSONObject v = data.optJSONObject(name);
        try {
            return v == null ? defaultValue : new JSObject(v.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) { callback.result(result, null); }

    public void reject(String message) { callback.result(null, message); }
}
