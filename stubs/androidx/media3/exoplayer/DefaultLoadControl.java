/* Stand-in for media3's DefaultLoadControl: the stand-in player buffers nothing, so it takes the settings and keeps none. */
package androidx.media3.exoplayer;

public class DefaultLoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int min, int max, int forPlayback, int afterRebuffer) { return this; }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { return this; }

        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
