/* Stand-in for Capacitor's Plugin: bridge access, lifecycle hooks and events to JS listeners. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public Bridge getBridge() { return bridge; }

    public Activity getActivity() { return bridge.getActivity(); }

    public Context getContext() { return bridge.getActivity(); }

    public void load() { }

    protected void handleOnPause() { }

    protected void handleOnResume() { }

    protected void handleOnDestroy() { }

    /** Lado JS: a chamada fica guardada e recebe cada evento "eventName". */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), k -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, new ArrayList<>())) call.resolve(data);
    }
}
