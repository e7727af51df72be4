/*
 * Stand-in for media3's ExoPlayer: decodes nothing; tracks and duration come from the HLS playlists
 * at the URL, the position from the main looper's clock. Codecs outside DECODERS fail as a decoder.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In media3, ExoPlayer is an interface whose Builder returns an implementation. Here it is a class
 * that its Builder creates directly.
 */
public class ExoPlayer {
    private static final List<String> DECODERS = List.of("avc1", "hvc1", "mp4a", "ac-3", "ec-3");
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final DefaultHttpDataSource.Factory dataSource;
    private final Runnable end = () -> setState(Player.STATE_ENDED, null);
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private MediaItem item;
    private Media media;
    private Tracks tracks = Tracks.EMPTY;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private long startMs = C.TIME_UNSET;
    private long position;
    private long since;
    /** Conta itens, preparos e paradas: uma leitura que termina depois de outro é descartada. */
    private int loads;

    private ExoPlayer(Builder b) {
        dataSource = b.mediaSourceFactory != null
            ? b.mediaSourceFactory.dataSourceFactory : new DefaultHttpDataSource.Factory();
    }

    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        /**
         * The context and renderers factory are ignored here; media3's Builder uses them to create
         * the renderers.
         */
        public Builder(Context context, DefaultRenderersFactory renderersFactory) { }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory f) { mediaSourceFactory = f; return this; }
        /**
         * The load control is dropped here, unlike media3, where it decides how much is buffered.
         */
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }

    public void addListener(Player.Listener listener) { listeners.add(listener); }
    public void setMediaItem(MediaItem item) { setMediaItem(item, C.TIME_UNSET); }

    public void setMediaItem(MediaItem item, long startPositionMs) {
        loads++;
        this.item = item;
        media = null;
        tracks = Tracks.EMPTY;
        startMs = startPositionMs;
        position = Math.max(0, startPositionMs);
        since = SystemClock.uptimeMillis();
        if (state != Player.STATE_IDLE) {
            state = Player.STATE_IDLE;
            prepare();
        }
    }

    public MediaItem getCurrentMediaItem() { return item; }

    /**
     * The playback state is left as it was here; media3 moves a prepared player whose playlist
     * becomes empty to STATE_ENDED.
     */
    public void clearMediaItems() {
        loads++;
        item = null;
        media = null;
        tracks = Tracks.EMPTY;
        position = 0;
    }

    public void prepare() {
        if (item == null || state != Player.STATE_IDLE) return;
        final int load = ++loads;
        final String url = item.uri.toString();
        setState(Player.STATE_BUFFERING, null);
        new Thread(() -> {
            try {
                Media read = new Media(dataSource, url);
                handler.post(() -> {
                    if (load != loads) return;
                    media = read;
                    if (startMs == C.TIME_UNSET) position = defaultPosition();
                    select();
                    setState(Player.STATE_READY, null);
                });
            } catch (PlaybackException e) {
                handler.post(() -> { if (load == loads) setState(Player.STATE_IDLE, e); });
            }
        }).start();
    }

    public void stop() {
        loads++;
        setState(Player.STATE_IDLE, null);
    }

    public void release() {
        loads++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public void play() { setPlayWhenReady(true); }
    public void pause() { setPlayWhenReady(false); }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        setState(state, null);
    }

    public boolean getPlayWhenReady() { return playWhenReady; }
    public int getPlaybackState() { return state; }
    public boolean isPlaying() { return playing; }
    public long getDuration() { return media != null && media.endList ? media.window : C.TIME_UNSET; }

    public long getCurrentPosition() {
        long p = playing ? position + SystemClock.uptimeMillis() - since : position;
        return getDuration() == C.TIME_UNSET ? p : Math.min(p, getDuration());
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        startMs = positionMs;
        since = SystemClock.uptimeMillis();
        // A seek goes straight from READY or ENDED to READY here; media3 reports STATE_BUFFERING
        // after a seek on a prepared player before it is ready again.
        setState(state == Player.STATE_ENDED ? Player.STATE_READY : state, null);
    }

    public void seekToDefaultPosition() {
        seekTo(defaultPosition());
        startMs = C.TIME_UNSET;
    }

    public Tracks getCurrentTracks() { return tracks; }
    public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
        if (media != null) select();
    }

    private long defaultPosition() {
        if (media == null || media.endList) return 0;
        long offset = item.liveConfiguration.targetOffsetMs;
        return Math.max(0, media.window - (offset == C.TIME_UNSET ? 0 : offset));
    }

    /** Desligado, escolhido à mão, no idioma preferido ou, fora legendas, a primeira faixa. */
    private void select() {
        List<Tracks.Group> groups = new ArrayList<>();
        for (TrackGroup g : media.groups) {
            boolean[] selected = new boolean[g.formats.length];
            TrackSelectionOverride chosen = parameters.overrides.get(g.type);
            String language = g.type == C.TRACK_TYPE_AUDIO
                ? parameters.preferredAudioLanguage : parameters.preferredTextLanguage;
            int pick = -1;
            if (parameters.disabledTrackTypes.contains(g.type)) {
                // nenhuma
            } else if (chosen != null) {
                pick = chosen.trackIndex;
            } else {
                for (int i = 0; i < selected.length && pick < 0; i++) {
                    String l = g.formats[i].language;
                    if (language != null && l != null && l.startsWith(language)) pick = i;
                }
                if (pick < 0 && g.type != C.TRACK_TYPE_TEXT) pick = 0;
            }
            if (pick >= 0 && pick < selected.length) selected[pick] = true;
            groups.add(new Tracks.Group(g, selected));
        }
        tracks = new Tracks(groups);
        each(l -> l.onTracksChanged(tracks));
    }

    /** Muda o estado; avisa o erro, o estado e isPlaying nessa ordem, como o media3. */
    private void setState(int newState, PlaybackException error) {
        position = getCurrentPosition();
        since = SystemClock.uptimeMillis();
        boolean changed = state != newState;
        boolean wasPlaying = playing;
        state = newState;
        playing = state == Player.STATE_READY && playWhenReady;
        handler.removeCallbacks(end);
        if (playing && getDuration() != C.TIME_UNSET) handler.postDelayed(end, getDuration() - position);
        if (error != null) each(l -> l.onPlayerError(error));
        if (changed) each(l -> l.onPlaybackStateChanged(newState));
        if (wasPlaying != playing) each(l -> l.onIsPlayingChanged(playing));
    }

    private void each(Consumer<Player.Listener> call) {
        for (Player.Listener l : new ArrayList<>(listeners)) call.accept(l);
    }

    private static final class Media {
        final List<TrackGroup> groups = new ArrayList<>();
        long window;
        boolean endList;

        Media(DefaultHttpDataSource.Factory source, String url) throws PlaybackException {
            List<Format> video = new ArrayList<>(), audio = new ArrayList<>(), text = new ArrayList<>();
            String variant = null;
            String[] lines = source.read(url).split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                Map<String, String> a = attributes(line);
                if (line.startsWith("#EXTINF:")) {
                    window += Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    endList = true;
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    String channels = a.get("CHANNELS");
                    Format f = new Format(a.get("NAME"), a.get("LANGUAGE"),
                        channels == null ? -1 : Integer.parseInt(channels.split("/")[0]));
                    if ("AUDIO".equals(a.get("TYPE"))) audio.add(f);
                    if ("SUBTITLES".equals(a.get("TYPE"))) text.add(f);
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    for (String codec : a.getOrDefault("CODECS", "").split(",")) {
                        String name = codec.trim().split("\\.")[0];
                        if (!name.isEmpty() && !DECODERS.contains(name)) {
                            throw new PlaybackException("Sem decodificador para " + name, null,
                                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
                        }
                    }
                    video.add(new Format(null, null, -1));
                    if (variant == null && i + 1 < lines.length) variant = lines[i + 1].trim();
                }
            }
            if (variant != null) {
                try {
                    Media m = new Media(source, new URL(new URL(url), variant).toString());
                    window = m.window;
                    endList = m.endList;
                } catch (MalformedURLException e) {
                    throw new PlaybackException(e.toString(), e,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
                }
            }
            int[] types = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
            List<List<Format>> lists = List.of(video, audio, text);
            for (int t = 0; t < 3; t++) {
                if (!lists.get(t).isEmpty()) groups.add(new TrackGroup(types[t], lists.get(t).toArray(new Format[0])));
            }
        }

        private static Map<String, String> attributes(String line) {
            Map<String, String> a = new HashMap<>();
            Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
            while (m.find()) a.put(m.group(1), m.group(2).replace("\"", ""));
            return a;
        }
    }
}
