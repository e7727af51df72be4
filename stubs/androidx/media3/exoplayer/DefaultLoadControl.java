/* Stand-in for media3's DefaultLoadControl: holds the buffer durations it is built with. */
package androidx.media3.exoplayer;

public class DefaultLoadControl {
    /** Em ms: buffer mínimo, máximo, para iniciar e para retomar. */
    public final int[] bufferDurationsMs;
    public final boolean prioritizeTime;

    private DefaultLoadControl(Builder b) {
        bufferDurationsMs = b.durations;
        prioritizeTime = b.prioritizeTime;
    }

    public static final class Builder {
        private int[] durations = {50_000, 50_000, 2_500, 5_000};
        private boolean prioritizeTime;

        public Builder setBufferDurationsMs(int min, int max, int forPlayback, int afterRebuffer) {
            durations = new int[] {min, max, forPlayback, afterRebuffer};
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) {
            prioritizeTime = prioritize;
            return this;
        }

        public DefaultLoadControl build() { return new DefaultLoadControl(this); }
    }
}
