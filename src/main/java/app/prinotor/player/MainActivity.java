/*
 * Hosts the Capacitor bridge and adds two native plugins to it. On creation it checks the system
 * WebView version and, if the major version is below 61, shows a dialog that can open the
 * WebView's store page. It also hides the system bars in landscape and shows them in portrait.
 * That immersive setting is applied again after every configuration change and whenever the window
 * regains focus.
 */
package app.prinotor.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Activity principal. Além de registrar os plugins, ela cuida do modo
 * imersivo: em paisagem as barras do sistema ficam escondidas sobre o
 * WebView do Capacitor.
 */
public class MainActivity extends BridgeActivity {

    /** Versão mínima do Android System WebView (Chromium) que o app suporta. */
    private static final int MIN_WEBVIEW = 61;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because the bridge is built inside
        // BridgeActivity.onCreate and picks up the plugins registered by then.
        registerPlugin(NativePlayerPlugin.class);
        registerPlugin(UpdaterPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the dialog attaches to a fully created activity.
        checkWebView();
        applyImmersive();
    }

    /** Verifica na inicialização se o WebView do aparelho é antigo demais. */
    private void checkWebView() {
        // Can return null when no WebView provider is available; the check is then skipped
        // silently.
        PackageInfo wv = WebViewCompat.getCurrentWebViewPackage(this);
        if (wv == null || wv.versionName == null) return;
        int major;
        try {
            // Only the text before the first dot is parsed. For example, "83.0.4103.106" gives 83,
            // and 83 >= 61 returns without a dialog.
            major = Integer.parseInt(wv.versionName.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return; // não conseguiu ler a versão: não bloqueia o usuário
        }
        if (major >= MIN_WEBVIEW) return;

        // Copied into a final local so the button lambda can capture it after this method returns.
        final String pkg = wv.packageName;
        new AlertDialog.Builder(this)
            .setTitle("Atualize o navegador do sistema")
            .setMessage("Este aparelho usa o Android System WebView " + wv.versionName
                + ". O PrinoTor precisa da versão " + MIN_WEBVIEW
                + " ou mais nova para funcionar direito.\n\n"
                + "Abra a Play Store, procure \"Android System WebView\" e escolha Atualizar.")
            .setPositiveButton("Abrir Play Store", (d, w) -> openStore(pkg))
            .setNegativeButton("Continuar mesmo assim", null)
            .show();
    }

    /**
     * Tries the store app's market: scheme first. If no activity handles it, startActivity throws
     * and the https page is tried instead. If that also fails, the tap does nothing.
     */
    private void openStore(String pkg) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (Exception ignored) { }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyImmersive(); // mudou a orientação → esconde/mostra as barras
    }

    /** Reaplica ao recuperar o foco da janela. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus is often lost to a dialog or a system panel that can bring the bars back, so the
        // state is reapplied only on regaining focus.
        if (hasFocus) applyImmersive();
    }

    /**
     * Reads the orientation from the current resources rather than from a passed-in Configuration,
     * so it works the same from all three callers.
     */
    private void applyImmersive() {
        Window window = getWindow();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            // In landscape, a swipe shows the bars temporarily and they hide again on their own.
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            // Retrato: as barras do sistema ficam visíveis.
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }
}
