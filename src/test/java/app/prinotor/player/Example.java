/*
 * Runs the script file named by the script system property against one Js harness and, after each
 * step, prints the step, the log lines it added and a summary of the screen. The webview property
 * sets the reported WebView version, and 120.0.6099.230 is used when it is absent. Blank lines and
 * lines starting with # are skipped, and an unknown step throws with its line.
 */
package app.prinotor.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * O exemplo (não é teste): roda o roteiro -Dscript e imprime respostas, eventos e a tela. Passos:
 * call Plugin método {json} | wait segundos | rotate land|port | pause | resume | destroy | tap botão.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Js js = new Js(System.getProperty("webview", "120.0.6099.230"));
        System.out.println("início: " + js.screen());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // The limit of 4 keeps a call's JSON, spaces included, whole in w[3]. tap rereads the
            // text after "tap " instead, so "tap Abrir Play Store" gives the label "Abrir Play
            // Store".
            String[] w = line.trim().split(" ", 4);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            int seen = js.log.size();
            switch (w[0]) {
                case "call": js.call(w[1], w[2], w.length > 3 ? w[3] : "{}"); break;
                case "wait": js.waitSeconds(Double.parseDouble(w[1])); break;
                case "rotate": js.rotate(w[1]); break;
                case "pause": js.controller.pause(); break;
                case "resume": js.controller.resume(); break;
                case "destroy": js.controller.pause().stop().destroy(); break;
                case "tap": js.tap(line.trim().substring(4)); break;
                default: throw new IllegalArgumentException(line);
            }
            System.out.println("> " + line.trim());
            for (String l : js.log.subList(seen, js.log.size())) System.out.println("  " + l);
            System.out.println("  tela: " + js.screen());
        }
        js.close();
    }
}
