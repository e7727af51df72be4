/*
 * Checks MainActivity through the Js harness. It verifies that both plugins are reachable over the
 * bridge and that the WebView is transparent. It also checks that the WebView version decides
 * whether an update dialog appears and what its store button opens. Further tests cover landscape
 * hiding the system bars and the activity lifecycle pausing and resuming the video. Each test
 * builds its own Js, and close stops its HTTP server afterwards.
 */
package app.prinotor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowInsetsController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Js js;

    @After
    public void close() { js.close(); }

    @Test
    public void startLoadsBothPluginsAndMakesTheWebViewTransparent() throws Exception {
        js = new Js("120.0");
        // A reject that names the method rather than the plugin is what this test takes as proof
        // that Updater is loaded.
        assertEquals("reject Método x não existe em Updater", js.call("Updater", "x", "{}"));
        // 0 is a fully transparent color, so whatever lies under the WebView can show through.
        assertEquals(0, shadowOf(js.activity.getBridge().getWebView()).getBackgroundColor());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void oldWebViewOpensTheStoreAndFallsBackToTheWebPage() throws Exception {
        js = new Js("55.0.2883.91");
        // The screen line must show the dialog title and both button labels for this old version.
        assertTrue(js.screen().contains("\"Atualize o navegador do sistema\" [Abrir Play Store] [Continuar mesmo assim]"));
        js.tap("Abrir Play Store");
        // checkActivities is still off, so Robolectric records the market: intent as started even
        // though no app resolves it.
        assertEquals(Uri.parse("market://details?id=com.google.android.webview"),
            shadowOf(js.activity).getNextStartedActivity().getData());
        // Sem app para market:, vale a página https.
        Intent web = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
        shadowOf(js.activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        // With a resolver only for the https page and activity checks on, the market: intent
        // cannot be resolved, so the second tap must fall back to the page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        js.tap("Abrir Play Store");
        assertEquals(web.getData(), shadowOf(js.activity).getNextStartedActivity().getData());
    }

    @Test
    public void currentOrUnreadableWebViewShowsNoDialog() throws Exception {
        // 61.0 counts as current. "beta" carries no version number, and null sets no WebView
        // package. None of the three may show a dialog.
        for (String version : new String[] {"61.0", "beta", null}) {
            js = new Js(version);
            assertNull(version, ShadowAlertDialog.getLatestAlertDialog());
            // js is reassigned on each pass, so the loop closes each server itself.
            js.close();
        }
    }

    @Test
    public void landscapeHidesTheBarsAfterRotationAndOnFocus() throws Exception {
        js = new Js("120.0");
        assertTrue(!js.barsHidden());
        js.rotate("land");
        assertTrue(js.barsHidden());
        // Hidden bars must still come back briefly when the user swipes.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            js.activity.getWindow().getInsetsController().getSystemBarsBehavior());
        js.rotate("port");
        assertTrue(!js.barsHidden());
        // Changing qualifiers without configurationChange leaves the activity unnotified, so only
        // the focus callback can hide the bars here.
        RuntimeEnvironment.setQualifiers("+land");
        js.activity.onWindowFocusChanged(true);
        assertTrue(js.barsHidden());
    }

    @Test
    public void lifecycleResumesOnlyWhatWasPlaying() throws Exception {
        js = new Js("120.0");
        js.call("NativePlayer", "play", "{url: '$SERVER/vod.m3u8'}");
        assertTrue(js.until("playing"));
        js.controller.pause();
        assertTrue(!js.view().getPlayer().isPlaying());
        js.controller.resume();
        assertTrue(js.view().getPlayer().isPlaying());
        // After a pause from JS, a background and foreground cycle must leave the video paused.
        js.call("NativePlayer", "pause", "{}");
        js.controller.pause().resume();
        assertTrue(!js.view().getPlayer().isPlaying());
        int events = js.log.size();
        js.controller.pause().stop().destroy();
        // Twelve seconds of clock after destroy must add no log line.
        js.waitSeconds(12);
        assertEquals(events, js.log.size());
    }
}
