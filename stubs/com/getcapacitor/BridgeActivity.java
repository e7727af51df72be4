/*
 * Stand-in for Capacitor's BridgeActivity: builds the WebView inside a layout, the Bridge and each
 * registered plugin, and hands the activity's pause, resume and destroy on to the plugins.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }

    public Bridge getBridge() { return bridge; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // This stub's WebView loads no page, unlike Capacitor, which serves the bundled web app
        // into it.
        WebView webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        bridge = new Bridge(this, webView);
        try {
            for (Class<? extends Plugin> plugin : initialPlugins) bridge.addPlugin(plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnDestroy();
    }
}
