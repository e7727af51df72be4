/*
 * Drives MainActivity under Robolectric from the JS side. It serves files from the examples folder
 * on a local HTTP port, sets the WebView package version the activity will see, builds and sets up
 * the activity, and sends plugin calls through the bridge. Every resolve, reject and event lands
 * as a string in log, which the tests and the example scan. waitSeconds and until run the main
 * looper so that posted work and background results get delivered. screen, view and layer read
 * back the dialog, the bars and the video layout.
 */
package app.prinotor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** O lado JS dos testes e do exemplo: MainActivity, a entrada JS da ponte e examples/ em 127.0.0.1. */
class Js {
    /**
     * This is the base URL with the port the system chose, and call puts it in place of $SERVER in
     * the JSON.
     */
    final String server;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Holds one line per callback in arrival order: "resolve …", "reject …", or "evento …" for
     * listener events. It is never cleared, so readers save its size and take the sublist added
     * after it.
     */
    final List<String> log = new ArrayList<>();
    private final HttpServer http;

    Js(String webView) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build server.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // /lento.m3u8 gets no response, and its exchange is never closed, so a client waits
            // until its read timeout. liveStallReconnects depends on this.
            if (ex.getRequestURI().getPath().equals("/lento.m3u8")) return;
            // The request path is joined under examples/ relative to the working directory, so
            // /vod.m3u8 becomes examples/vod.m3u8.
            Path file = Paths.get("examples", ex.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file gives 404 with -1, meaning no body. A found file is sent
            // with its exact length.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        server = "http://127.0.0.1:" + http.getAddress().getPort();
        // A null version leaves no WebView package set. The test for an unreadable version uses
        // this case.
        PackageInfo info = webView == null ? null : new PackageInfo();
        if (info != null) {
            info.packageName = "com.google.android.webview";
            info.versionName = webView;
        }
        ShadowWebView.setCurrentWebViewPackage(info);
        // setup() takes the activity through create, start, resume and visible before the first
        // call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Registers the 'state' listener first. Its callback can fire many times, and each firing
        // is logged as "evento " plus the event data, whether or not an error is set.
        call("NativePlayer", "addListener", "{eventName: 'state'}", "evento ");
    }

    void close() { http.stop(0); }

    String call(String plugin, String method, String json) {
        int before = log.size();
        call(plugin, method, json, "");
        // Returns the first non-event line this call added, such as "resolve {}", skipping events
        // posted in between. If the plugin has not answered by the end of the idle pass, it
        // returns "sem resposta".
        for (String l : log.subList(before, log.size())) if (!l.startsWith("evento ")) return l;
        return "sem resposta";
    }

    private void call(String plugin, String method, String json, String prefix) {
        try {
            JSObject data = new JSObject(json.replace("$SERVER", server));
            activity.getBridge().callPluginMethod(plugin, method, new PluginCall(data,
                (result, error) -> log.add(!prefix.isEmpty() ? prefix + result
                    : error == null ? "resolve " + result : "reject " + error)));
        } catch (JSONException e) {
            // Malformed JSON is a mistake in a script or test, so it is rethrown unchecked with
            // the JSON as its message.
            throw new IllegalArgumentException(json, e);
        }
        // One idle pass lets a plugin that answers on the main looper finish before call returns.
        waitSeconds(0);
    }

    /** Move o relógio do looper principal; as leituras em segundo plano chegam a cada 100 ms. */
    void waitSeconds(double seconds) {
        // The clock moves in 100 ms steps, and the last step only idles. For 0.25 s, t takes 0,
        // 100 and 200, and the clock moves 200 ms. For 12 s it moves the full 12000 ms. With 0 the
        // loop only idles and never moves the clock.
        for (long t = 0; t <= seconds * 1000; t += 100) {
            // Ten idle passes with 3 ms real sleeps give background threads, such as the player's
            // HTTP reads and the server, real time to post their results before the clock moves
            // on.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try { Thread.sleep(3); } catch (InterruptedException e) { return; }
            }
            if (t + 100 <= seconds * 1000) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Espera, sem mover o relógio, até chegar um evento com esse estado. */
    boolean until(String state) {
        // Gives up after 2000 rounds of about 30 ms of real sleep each. Because it scans the whole
        // log, a state logged before the wait began also counts.
        for (int i = 0; i < 2000; i++) {
            for (String l : log) if (l.contains("\"state\":\"" + state + "\"")) return true;
            waitSeconds(0);
        }
        return false;
    }

    void rotate(String qualifier) {
        // The + prefix adds to the current qualifiers, so only the orientation changes.
        // configurationChange then applies the new configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+" + qualifier);
        controller.configurationChange();
    }

    void tap(String button) {
        // Uses the most recent dialog and clicks whichever of its positive and negative buttons
        // has exactly this label. A label that matches neither clicks nothing.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (d.getButton(which).getText().toString().equals(button)) d.getButton(which).performClick();
        }
        waitSeconds(0);
    }

    boolean barsHidden() {
        // The bars count as hidden only when neither the status bars nor the navigation bars are
        // among the requested visible types. With one hidden and one shown, this returns false.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == 0;
    }

    FrameLayout layer() {
        // Finds the player layer as the first child of the WebView's parent, which places it
        // beneath the WebView in drawing order. Returns null when that child is not a FrameLayout.
        ViewGroup root = (ViewGroup) activity.getBridge().getWebView().getParent();
        View first = root.getChildAt(0);
        return first instanceof FrameLayout ? (FrameLayout) first : null;
    }

    PlayerView view() { return layer() == null ? null : (PlayerView) layer().getChildAt(0); }

    String screen() {
        StringBuilder s = new StringBuilder("barras " + (barsHidden() ? "escondidas" : "visíveis"));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            s.append(" | diálogo \"").append(shadowOf(d).getTitle()).append("\" [")
                .append(d.getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("] [")
                .append(d.getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append("]");
        }
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // reported once. A test reading it afterwards sees only later starts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) s.append(" | abriu ").append(started.getData());
        PlayerView v = view();
        if (v != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            // The margins and sizes are layout pixels, and resize prints the
            // AspectRatioFrameLayout mode number.
            s.append(" | vídeo ").append(layer().getVisibility() == View.VISIBLE ? "visível" : "oculto")
                .append(" rect ").append(lp.leftMargin).append(',').append(lp.topMargin).append(' ')
                .append(lp.width).append('x').append(lp.height).append(" resize ").append(v.getResizeMode());
        }
        return s.toString();
    }
}
