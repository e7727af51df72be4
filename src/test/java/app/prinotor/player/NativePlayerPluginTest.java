/*
 * Exercises the NativePlayer plugin over the bridge against media served from the examples folder.
 * It covers play and its options, the video rect and resize mode, pause, resume and stop, clamped
 * seeks, track listing and selection, and the state events of a finished video. It also covers
 * live reconnection, errors and buffer profiles. Each test gets a fresh Js with WebView 120.0 and
 * checks either a call's first answer or the joined log of answers and events. Waits either move
 * the clock with waitSeconds or wait for a state with until.
 */
package app.prinotor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerPluginTest {
    private Js js;

    @Before
    public void start() throws Exception { js = new Js("120.0"); }

    @After
    public void close() { js.close(); }

    private String call(String method, String json) { return js.call("NativePlayer", method, json); }

    /**
     * Joins every log line with newlines, so endsWith and contains can check the order of events
     * and answers.
     */
    private String events() { return String.join("\n", js.log); }

    private ExoPlayer player() { return js.view().getPlayer(); }

    @Test
    public void playOpensHlsAtTheStartAndShowsTheLayer() {
        // An empty url must be rejected with this message.
        assertEquals("reject Endereço do vídeo não informado", call("play", "{url: ''}"));
        // start is in seconds.
        assertEquals("resolve {}", call("play", "{url: '$SERVER/vod.m3u8', start: 2}"));
        MediaItem item = player().getCurrentMediaItem();
        assertEquals("application/x-mpegURL", item.mimeType);
        assertEquals(View.VISIBLE, js.layer().getVisibility());
        assertTrue(js.until("playing"));
        // until does not move the clock, so status must still report the 2 s start position,
        // together with a 10.5 s duration for this video.
        assertTrue(call("status", "{}").startsWith("resolve {\"position\":2,\"duration\":10.5,\"playing\":true"));
        call("play", "{url: '$SERVER/live.m3u8', live: true}");
        // A live play must give the media item a 5000 ms target offset.
        assertEquals(5000, player().getCurrentMediaItem().liveConfiguration.targetOffsetMs);
    }

    @Test
    public void rectAndResizeMode() {
        // setResize must apply before any play, while the layer is still hidden.
        call("setResize", "{mode: 'fill'}");
        assertEquals(View.GONE, js.layer().getVisibility());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, js.view().getResizeMode());
        call("play", "{url: '$SERVER/vod.m3u8', rect: {x: 10, y: 20, width: 320, height: 180}}");
        // Rect values are scaled by the screen density and rounded. For example, x = 10 at density
        // 1.5 gives a left margin of 15 px.
        float d = js.activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) js.view().getLayoutParams();
        assertEquals(Math.round(10 * d) + "," + Math.round(20 * d) + " " + Math.round(320 * d),
            lp.leftMargin + "," + lp.topMargin + " " + lp.width);
        // setRect with no fields must give width -1, which is MATCH_PARENT.
        call("setRect", "{}");
        assertEquals(-1, js.view().getLayoutParams().width);
        call("setResize", "{mode: 'zoom'}");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, js.view().getResizeMode());
    }

    @Test
    public void pauseResumeAndStop() {
        call("play", "{url: '$SERVER/vod.m3u8'}");
        assertTrue(js.until("playing"));
        call("pause", "{}");
        // The paused event must come before the resolve of the pause call, so the log ends with
        // that resolve.
        assertTrue(events().endsWith("\"paused\",\"playing\":false}\nresolve {}"));
        call("resume", "{}");
        assertTrue(player().isPlaying());
        call("stop", "{}");
        assertEquals(View.GONE, js.layer().getVisibility());
        assertEquals(null, player().getCurrentMediaItem());
        assertTrue(events().contains("\"idle\""));
    }

    @Test
    public void seekIsClampedToTheKnownDuration() {
        call("play", "{url: '$SERVER/vod.m3u8'}");
        // Pausing at ready keeps the position from changing between the seeks below.
        assertTrue(js.until("ready"));
        call("pause", "{}");
        // A 30 s delta from 0 must land at 9500 ms, which is 1 s short of the 10.5 s duration.
        call("seek", "{delta: 30}");
        assertEquals(9500, player().getCurrentPosition());
        // When both are given, position wins and the delta is not added, so 3 s gives 3000 ms.
        call("seek", "{position: 3, delta: 30}");
        assertEquals(3000, player().getCurrentPosition());
        // A result below zero is clamped to 0: 3 s − 5 s gives 0.
        call("seek", "{delta: -5}");
        assertEquals(0, player().getCurrentPosition());
        call("play", "{url: '$SERVER/live.m3u8', live: true}");
        assertTrue(js.until("tracks"));
        // A live stream has no known duration to clamp to, so 700 s stays 700, and status must
        // report duration 0.
        call("seek", "{position: 700}");
        assertEquals("resolve {\"position\":700,\"duration\":0,\"playing\":true}", call("status", "{}"));
    }

    @Test
    public void tracksAreLabelledAndSelected() {
        call("play", "{url: '$SERVER/master.m3u8'}");
        assertTrue(js.until("tracks"));
        // In the ids, the first number matches the group order of the player in use, where video
        // comes before audio and audio before text. Here 1:x ids are audio and 2:x ids are text.
        assertEquals("resolve {\"audio\":[{\"id\":\"1:0\",\"label\":\"English\",\"selected\":false},"
            + "{\"id\":\"1:1\",\"label\":\"Português · 5.1\",\"selected\":true}],"
            + "\"text\":[{\"id\":\"2:0\",\"label\":\"Legenda 1\",\"selected\":false}],\"textOn\":true}",
            call("tracks", "{}"));
        // 9:1 names no group and 1:5 names no track in group 1. Neither may undo the two
        // selections made before them.
        call("selectTrack", "{id: '1:0'}");
        call("selectTrack", "{type: 'text', id: '2:0'}");
        call("selectTrack", "{id: '9:1'}");
        call("selectTrack", "{id: '1:5'}");
        String tracks = call("tracks", "{}");
        assertTrue(tracks.contains("\"1:0\",\"label\":\"English\",\"selected\":true"));
        assertTrue(tracks.contains("\"2:0\",\"label\":\"Legenda 1\",\"selected\":true"));
        // An empty text id turns subtitles off. An audio id sent as type text must then leave them
        // off.
        call("selectTrack", "{type: 'text', id: ''}");
        call("selectTrack", "{type: 'text', id: '1:1'}");
        assertTrue(call("tracks", "{}").endsWith("\"selected\":false}],\"textOn\":false}"));
    }

    @Test
    public void vodEmitsItsStatesUntilTheEnd() {
        call("play", "{url: '$SERVER/vod.m3u8'}");
        js.waitSeconds(12);
        // The regex reduces each event line to its bare state name so the sequence can be matched.
        // The resolve of play must arrive after the first buffering event.
        assertTrue(events().replaceAll("evento \\{\"state\":\"(\\w+)\".*", "$1").contains(
            "buffering\nresolve {}\ntracks\nready\nplaying\nended\npaused"));
    }

    @Test
    public void liveReconnectsSixTimesThenGivesUp() {
        call("play", "{url: '$SERVER/sumido.m3u8', live: true}");
        js.waitSeconds(25);
        String e = events();
        // Counting by split: six occurrences of "reconnecting" cut the log into seven pieces.
        assertEquals(6, e.split("reconnecting").length - 1);
        // The final error, with a bad HTTP status, must come after the last reconnect.
        assertTrue(e.indexOf("\"error\",\"playing\":false,\"message\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\"}")
            > e.lastIndexOf("reconnecting"));
    }

    @Test
    public void liveStallReconnects() {
        call("play", "{url: '$SERVER/lento.m3u8', live: true}");
        // The server never answers /lento.m3u8, so within 21 s the test expects a reconnect with
        // the STALLED message.
        js.waitSeconds(21);
        assertTrue(events().contains("\"reconnecting\",\"playing\":false,\"message\":\"STALLED\""));
    }

    @Test
    public void liveEndReconnectsAndStopCancelsIt() {
        // A video that finishes but is played as live must reconnect with ENDED and never emit
        // ended.
        call("play", "{url: '$SERVER/vod.m3u8', live: true}");
        js.waitSeconds(12);
        assertTrue(events().contains("\"reconnecting\",\"playing\":false,\"message\":\"ENDED\""));
        assertTrue(!events().contains("\"ended\""));
        call("stop", "{}");
        int seen = js.log.size();
        // Eight seconds of clock after stop must add no log line, so the reconnect must be
        // cancelled.
        js.waitSeconds(8);
        assertEquals(seen, js.log.size());
    }

    @Test
    public void decodingAndVodErrorsGoStraightToError() {
        call("play", "{url: '$SERVER/dolby.m3u8', live: true}");
        assertTrue(js.until("error"));
        assertTrue(events().contains("ERROR_CODE_DECODER_INIT_FAILED"));
        // The same failure that a live play retries must end in error within 3 s, with no
        // reconnect, when live is not set.
        call("play", "{url: '$SERVER/sumido.m3u8'}");
        js.waitSeconds(3);
        assertTrue(!events().contains("reconnecting"));
        assertTrue(events().contains("\"error\",\"playing\":false,\"message\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\"}"));
    }

    @Test
    public void anotherBufferProfileRebuildsThePlayerOnTheSameView() {
        call("play", "{url: '$SERVER/vod.m3u8', buffer: 'small'}");
        View view = js.view();
        ExoPlayer small = player();
        call("play", "{url: '$SERVER/vod.m3u8'}");
        // Omitting buffer after 'small' must keep the same player instance.
        assertSame(small, player());
        call("play", "{url: '$SERVER/vod.m3u8', buffer: 'large'}");
        // Switching to 'large' must build a new player but attach it to the same PlayerView.
        assertSame(view, js.view());
        assertNotSame(small, player());
        assertTrue(js.until("playing"));
    }
}
