/* Stand-in for media3's MediaItem: the URI, mime type and live target offset it is built with. */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /**
     * media3 keeps uri and mimeType in localConfiguration; this stub puts them on the item.
     */
    public final Uri uri;
    public final String mimeType;
    public final LiveConfiguration liveConfiguration;

    private MediaItem(Builder b) {
        uri = b.uri;
        mimeType = b.mimeType;
        liveConfiguration = b.liveConfiguration;
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private LiveConfiguration liveConfiguration = new LiveConfiguration.Builder().build();

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

        public Builder setLiveConfiguration(LiveConfiguration c) { liveConfiguration = c; return this; }

        public MediaItem build() { return new MediaItem(this); }
    }

    public static final class LiveConfiguration {
        public final long targetOffsetMs;

        private LiveConfiguration(long targetOffsetMs) { this.targetOffsetMs = targetOffsetMs; }

        public static final class Builder {
            private long targetOffsetMs = C.TIME_UNSET;

            public Builder setTargetOffsetMs(long ms) { targetOffsetMs = ms; return this; }

            public LiveConfiguration build() { return new LiveConfiguration(targetOffsetMs); }
        }
    }
}
