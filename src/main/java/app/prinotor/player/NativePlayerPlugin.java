/*
 * Exposes an ExoPlayer to JavaScript as the "NativePlayer" plugin. The first play or setResize
 * call lazily builds the player with ensurePlayer. The first build also creates one PlayerView
 * inside a FrameLayout inserted behind the WebView, and load makes the WebView background
 * transparent so the video shows through. Player state changes reach JS as "state" events through
 * emit. For live streams, a main-thread Handler arms a 20 s stall check and a 30 s steady timer,
 * and reconnect reopens the source with a growing delay. Every plugin method touches the player
 * inside runOnUiThread, so the player, the view and the timers are only used on the main thread.
 */
package app.prinotor.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Motor nativo de vídeo. Uma instância do ExoPlayer toca num PlayerView
 * colocado numa camada abaixo da WebView; a WebView fica transparente
 * por cima e o vídeo aparece por trás dela.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /**
     * Null until the first play or setResize. It is replaced when the buffer profile changes and
     * cleared in handleOnDestroy.
     */
    private ExoPlayer player;
    private PlayerView view;
    /**
     * Starts GONE; play makes it visible and stop hides it again.
     */
    private FrameLayout layer;       // camada no pai da WebView, abaixo dela

    /**
     * Remembers whether playback was wanted when the activity paused, so resuming only restarts a
     * video that was playing.
     */
    private boolean resumeOnForeground = false;
    /**
     * The profile the current player was built with; ensurePlayer compares the requested profile
     * against it.
     */
    private String bufferProfile = "normal";
    // Reconexão ao vivo com espera crescente e desistência.
    private boolean currentLive = false;
    /**
     * Counts consecutive reconnect attempts; play and the steady timer reset it to 0. Attempt n
     * waits n seconds, so six attempts wait 1+2+…+6 = 21 s in total. The next failure then gives
     * up.
     */
    private int retries = 0;
    private static final int MAX_RETRIES = 6;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-checks the state when it fires, because the player may have recovered or the stream may
     * no longer be live by then.
     */
    private final Runnable stallCheck = () -> {
        if (player != null && currentLive && player.getPlaybackState() == Player.STATE_BUFFERING) {
            reconnect("STALLED");
        }
    };
    private final Runnable steady = () -> retries = 0; // reprodução estável: zera as tentativas

    @Override
    protected void handleOnPause() {
        if (player != null) {
            // Saved before pausing, because after pause getPlayWhenReady would always read false.
            resumeOnForeground = player.getPlayWhenReady();
            player.pause();
        }
    }

    @Override
    protected void handleOnResume() {
        if (player != null && resumeOnForeground) player.play();
    }

    @Override
    public void load() {
        // A WebView fica transparente para o vídeo aparecer por baixo.
        getActivity().runOnUiThread(
            () -> getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT)
        );
    }

    /**
     * Garante um player com o perfil de buffer pedido. Trocar de perfil
     * recria o player sobre o mesmo PlayerView.
     */
    private void ensurePlayer() { ensurePlayer(bufferProfile); }

    private void ensurePlayer(String wanted) {
        // Any string can be stored as the profile. An unknown name builds with the default
        // durations, and asking for the same unknown name again reuses that player.
        if (player != null && wanted.equals(bufferProfile)) return;
        if (player != null) {
            // The listener and load settings belong to the old player, so the whole player is
            // rebuilt. Only the view survives and is re-attached below.
            player.release(); // troca de perfil → player novo, view é re-anexada
            player = null;
        }
        bufferProfile = wanted;

        // Durações em ms: buffer mínimo, máximo, para iniciar e para retomar.
        int minBuf, maxBuf, playBuf, rebufBuf;
        // For example, "small" starts playback once 0.7 s is buffered, resumes after a stall at
        // 1.5 s, and keeps between 10 s and 30 s loaded.
        switch (bufferProfile) {
            case "small": minBuf = 10_000; maxBuf = 30_000; playBuf = 700;  rebufBuf = 1_500; break;
            case "large": minBuf = 30_000; maxBuf = 90_000; playBuf = 2_500; rebufBuf = 5_000; break;
            default:      minBuf = 15_000; maxBuf = 50_000; playBuf = 1_000; rebufBuf = 2_500; break;
        }

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent("PrinoTor/1.0 (Linux; Android) ExoPlayer")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000);

        // Tenta outro decoder se o primeiro falhar.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(getContext())
            .setEnableDecoderFallback(true);

        // Prioritizing time means the duration thresholds win over the default byte-size limit
        // when deciding whether to keep loading.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBuf, maxBuf, playBuf, rebufBuf)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // TS permissivo: aceita keyframes não-IDR e detecta unidades de acesso.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorFlags(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

        player = new ExoPlayer.Builder(getContext(), renderers)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory, extractorsFactory))
            .setLoadControl(loadControl)
            .build();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Every state change cancels both pending timers first, so at most one timer is
                // armed, and only for the state just entered.
                handler.removeCallbacks(stallCheck);
                handler.removeCallbacks(steady);
                if (currentLive && state == Player.STATE_BUFFERING) {
                    // preso em buffering por 20 s → reconecta
                    handler.postDelayed(stallCheck, 20_000);
                }
                if (currentLive && state == Player.STATE_READY) {
                    // pronto por 30 s → zera o contador de tentativas
                    handler.postDelayed(steady, 30_000);
                }
                // A live stream that ends is reconnected and does not emit "ended" to JS.
                if (currentLive && state == Player.STATE_ENDED) {
                    // Ao vivo não deve acabar: reconecta.
                    reconnect("ENDED");
                } else {
                    // STATE_IDLE falls through to "idle".
                    emit(state == Player.STATE_ENDED ? "ended"
                        : state == Player.STATE_BUFFERING ? "buffering"
                        : state == Player.STATE_READY ? "ready" : "idle", null);
                }
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                emit(isPlaying ? "playing" : "paused", null);
            }
            @Override public void onPlayerError(PlaybackException e) {
                // Erros de decodificação (4xxx) não se resolvem reconectando.
                boolean decoding = e.errorCode >= 4000 && e.errorCode < 5000;
                // Errors on non-live content, and decoding errors on live content, go straight to
                // JS as "error" with the code name.
                if (currentLive && !decoding) {
                    reconnect(e.getErrorCodeName());
                } else {
                    handler.removeCallbacks(stallCheck);
                    emit("error", e.getErrorCodeName());
                }
            }
            @Override public void onTracksChanged(Tracks tracks) {
                emit("tracks", null);
            }
        });

        // Prefere áudio e legenda em português.
        player.setTrackSelectionParameters(
            player.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage("pt").setPreferredTextLanguage("pt").build()
        );

        // Only a profile change reaches here with an existing view; setPlayer moves the view from
        // the released player to the new one.
        if (view != null) {
            // View já existe: só liga o player novo a ela.
            view.setPlayer(player);
            return;
        }
        view = new PlayerView(getContext());
        view.setUseController(false);                       // HTML controla
        view.setShutterBackgroundColor(Color.BLACK);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        view.setKeepScreenOn(true);
        view.setFocusable(false);
        view.setPlayer(player);

        // Camada mais baixa do pai da WebView, atrás dela.
        layer = new FrameLayout(getContext());
        layer.setFocusable(false);
        layer.setVisibility(View.GONE);
        // Starts at 1×1 px until applyRect gives the view its real size and position.
        layer.addView(view, new FrameLayout.LayoutParams(1, 1));
        ViewGroup root = (ViewGroup) getBridge().getWebView().getParent();
        // Index 0 puts the layer first in the parent, so it draws under the WebView.
        root.addView(layer, 0, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Reabre a mesma fonte ao vivo com espera crescente, até MAX_RETRIES
     * vezes. Usado para erro, fim e travamento prolongado da transmissão.
     */
    private void reconnect(String code) {
        handler.removeCallbacks(stallCheck);
        handler.removeCallbacks(steady);
        // After MAX_RETRIES attempts with no 30 s of steady playback in between, the stream is
        // stopped and the last code is reported as "error".
        if (retries >= MAX_RETRIES) {
            // Desistiu: para o player e avisa o JS.
            player.stop();
            emit("error", code);
            return;
        }
        retries++;
        emit("reconnecting", code);
        // The delay uses the already incremented count, so the first attempt waits 1 s and the
        // sixth waits 6 s. The null and live checks cover a stop or release that happens during
        // the wait.
        handler.postDelayed(() -> {
            if (player == null || !currentLive) return;
            // For a live item, this jumps to the default live position, which sits near the target
            // offset behind the edge.
            player.seekToDefaultPosition();
            player.prepare();
            player.setPlayWhenReady(true);
        }, retries * 1000);
    }

    private void emit(String state, String message) {
        JSObject data = new JSObject();
        data.put("state", state);
        // Read when the event is built, so each event carries the player's current playing flag.
        data.put("playing", player != null && player.isPlaying());
        if (message != null) data.put("message", message);
        notifyListeners("state", data);
    }

    /**
     * Posiciona o vídeo no retângulo vindo do JS (px CSS escalados por
     * density), relativo à posição da WebView. Sem rect, ocupa tudo.
     */
    private void applyRect(final JSObject rect) {
        if (view == null) return;
        FrameLayout.LayoutParams lp;
        if (rect == null) {
            lp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        } else {
            // CSS pixels times density give physical pixels. With density 2.75, a width of 320
            // becomes 880 px and x = 10 becomes 28 px (27.5 rounded), added to the WebView's left
            // edge.
            float d = getContext().getResources().getDisplayMetrics().density;
            WebView wv = getBridge().getWebView();
            lp = new FrameLayout.LayoutParams(
                Math.max(1, Math.round((float) rect.optDouble("width", 1) * d)),
                Math.max(1, Math.round((float) rect.optDouble("height", 1) * d)));
            lp.leftMargin = wv.getLeft() + Math.round((float) rect.optDouble("x", 0) * d);
            lp.topMargin = wv.getTop() + Math.round((float) rect.optDouble("y", 0) * d);
        }
        view.setLayoutParams(lp);
    }

    @PluginMethod
    public void play(PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("Endereço do vídeo não informado"); return; }
        // Boolean.TRUE.equals treats a null value as false.
        final boolean live = Boolean.TRUE.equals(call.getBoolean("live", false));
        final double start = call.getDouble("start", 0d);
        final JSObject rect = call.getObject("rect", null);
        // Perfil de buffer pedido pelo chamador; por padrão mantém o atual.
        final String buffer = call.getString("buffer", bufferProfile);
        getActivity().runOnUiThread(() -> {
            ensurePlayer(buffer != null ? buffer : "normal");
            // Clears the stall check, the steady timer and any pending reconnect left over from
            // the previous stream.
            handler.removeCallbacksAndMessages(null);
            currentLive = live;
            retries = 0;

            MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(url));
            // HLS reconhecido pela extensão.
            if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
                mb.setMimeType(MimeTypes.APPLICATION_M3U8);
            }
            // Ao vivo mira 5 s atrás da borda.
            if (live) {
                mb.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(5_000).build());
            }
            if (start > 0) {
                // Seconds are converted to milliseconds; for example, start 90.5 opens at 90500
                // ms.
                player.setMediaItem(mb.build(), (long) (start * 1000));
            } else {
                player.setMediaItem(mb.build());
            }
            player.prepare();
            player.setPlayWhenReady(true);
            applyRect(rect);
            // The layer is shown only after the rect is applied, so the video first appears at its
            // final size.
            layer.setVisibility(View.VISIBLE);
            call.resolve();
        });
    }

    /** Reposiciona o vídeo; sem rect, ocupa a tela inteira. */
    @PluginMethod
    public void setRect(PluginCall call) {
        final JSObject rect = call.getObject("rect", null);
        getActivity().runOnUiThread(() -> {
            applyRect(rect);
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Clearing currentLive together with the handler queue stops any queued reconnect from
            // reopening the stream.
            handler.removeCallbacksAndMessages(null);
            currentLive = false;
            if (player != null) {
                player.stop();
                player.clearMediaItems();
                // The layer is created together with the first player, so it exists whenever
                // player is non-null.
                layer.setVisibility(View.GONE);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player != null) player.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void resume(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player != null) player.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        final double deltaSeconds = call.getDouble("delta", 0d);
        final Double absolute = call.getDouble("position");
        getActivity().runOnUiThread(() -> {
            if (player != null) {
                // An absolute position wins over delta. With a 600 s duration, a request for 700 s
                // is clamped to 599000 ms. Negative results become 0, and content with unknown
                // duration is only clamped at 0.
                long pos = absolute != null
                    ? (long) (absolute * 1000)
                    : player.getCurrentPosition() + (long) (deltaSeconds * 1000);
                long dur = player.getDuration();
                if (dur != C.TIME_UNSET) {
                    pos = Math.min(pos, Math.max(0, dur - 1_000)); // ≥1s do fim
                }
                player.seekTo(Math.max(0, pos));
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject ret = new JSObject();
            if (player != null) {
                long dur = player.getDuration();
                ret.put("position", player.getCurrentPosition() / 1000.0);
                // Unknown duration, as with many live streams, is reported as 0.
                ret.put("duration", dur == C.TIME_UNSET ? 0d : dur / 1000.0);
                ret.put("playing", player.isPlaying());
            }
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setResize(PluginCall call) {
        final String mode = call.getString("mode", "fit");
        getActivity().runOnUiThread(() -> {
            // Calling this before play builds the player and a hidden view, so the mode is already
            // set when play arrives.
            ensurePlayer(); // cria o PlayerView se ainda não existe
            view.setResizeMode("fill".equals(mode)
                ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                : "zoom".equals(mode)
                    ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    : AspectRatioFrameLayout.RESIZE_MODE_FIT);
            call.resolve();
        });
    }

    /**
     * Devolve as faixas de áudio e de legenda suportadas do conteúdo atual.
     * O id codifica grupo:índice.
     */
    @PluginMethod
    public void tracks(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSArray audio = new JSArray(), text = new JSArray();
            boolean textOn = false;
            if (player != null) {
                TrackSelectionParameters tsp = player.getTrackSelectionParameters();
                textOn = !tsp.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
                // g counts every group, including video, so each id indexes getGroups() directly,
                // as selectTrack expects.
                int g = 0;
                for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                    int type = group.getType();
                    if (type == C.TRACK_TYPE_AUDIO || type == C.TRACK_TYPE_TEXT) {
                        JSArray out = type == C.TRACK_TYPE_AUDIO ? audio : text;
                        for (int i = 0; i < group.length; i++) {
                            if (!group.isTrackSupported(i)) continue;
                            JSObject o = new JSObject();
                            o.put("id", g + ":" + i);
                            // The fallback number is the track's position in its own list, so the
                            // first unlabelled audio track becomes "Áudio 1".
                            o.put("label", label(group.getTrackFormat(i), type, out.length() + 1));
                            o.put("selected", group.isTrackSelected(i));
                            out.put(o);
                        }
                    }
                    g++;
                }
            }
            JSObject ret = new JSObject();
            ret.put("audio", audio);
            ret.put("text", text);
            ret.put("textOn", textOn);
            call.resolve(ret);
        });
    }

    private String label(Format f, int type, int index) {
        String base = f.label;
        if (base == null || base.isEmpty()) {
            // Sem rótulo: usa o nome do idioma em pt-BR.
            if (f.language != null && !"und".equals(f.language)) {
                // The language tag is shown by name in Brazilian Portuguese and capitalised; for
                // example, "en" becomes "Inglês" and "pt-BR" "Português".
                base = Locale.forLanguageTag(f.language).getDisplayLanguage(
                    new Locale("pt", "BR"));
                if (!base.isEmpty()) {
                    base = base.substring(0, 1).toUpperCase(Locale.ROOT) + base.substring(1);
                }
            }
        }
        if (base == null || base.isEmpty()) {
            base = (type == C.TRACK_TYPE_AUDIO ? "Áudio " : "Legenda ") + index;
        }
        // Áudio com 6 ou mais canais é marcado como 5.1.
        if (type == C.TRACK_TYPE_AUDIO && f.channelCount >= 6) {
            base += " · 5.1";
        }
        return base;
    }

    @PluginMethod
    public void selectTrack(PluginCall call) {
        final String type = call.getString("type", "audio");
        final String id = call.getString("id", "");
        getActivity().runOnUiThread(() -> {
            if (player == null) { call.resolve(); return; }
            int trackType = "text".equals(type) ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
            // An empty id disables the whole track type, which is how JS turns subtitles off.
            boolean enable = id != null && !id.isEmpty();
            if (enable) {
                String[] parts = id.split(":");
                int g = Integer.parseInt(parts[0]);
                int i = Integer.parseInt(parts[1]);
                // An id that the current tracks don't hold for this type (one of earlier content)
                // changes nothing.
                if (g < player.getCurrentTracks().getGroups().size()) {
                    Tracks.Group group =
                        player.getCurrentTracks().getGroups().get(g);
                    if (group.getType() != trackType || i >= group.length) { call.resolve(); return; }
                    b.setTrackTypeDisabled(trackType, false);
                    // Replaces any earlier override for this track type with the chosen track of
                    // the group.
                    b.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                }
            } else {
                b.setTrackTypeDisabled(trackType, true); // sem id: desliga o tipo
            }
            player.setTrackSelectionParameters(b.build());
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Pending timers are dropped first so none of them runs against a released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
