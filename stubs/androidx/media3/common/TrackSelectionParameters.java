/* Stand-in for media3's TrackSelectionParameters: preferred languages, disabled types, overrides. */
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final String preferredAudioLanguage;
    public final String preferredTextLanguage;
    public final Set<Integer> disabledTrackTypes;
    /**
     * This stub keys overrides by track type. media3 keys them by TrackGroup, though its
     * setOverrideForType also drops the other overrides of that type.
     */
    public final Map<Integer, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder b) {
        preferredAudioLanguage = b.audio;
        preferredTextLanguage = b.text;
        disabledTrackTypes = new HashSet<>(b.disabled);
        overrides = new HashMap<>(b.overrides);
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.audio = preferredAudioLanguage;
        b.text = preferredTextLanguage;
        b.disabled.addAll(disabledTrackTypes);
        b.overrides.putAll(overrides);
        return b;
    }

    public static final class Builder {
        private String audio;
        private String text;
        private final Set<Integer> disabled = new HashSet<>();
        private final Map<Integer, TrackSelectionOverride> overrides = new HashMap<>();

        public Builder setPreferredAudioLanguage(String language) { audio = language; return this; }

        public Builder setPreferredTextLanguage(String language) { text = language; return this; }

        public Builder setTrackTypeDisabled(int type, boolean disabled) {
            if (disabled) this.disabled.add(type); else this.disabled.remove(type);
            return this;
        }

        public Builder setOverrideForType(TrackSelectionOverride o) {
            overrides.put(o.mediaTrackGroup.type, o);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
