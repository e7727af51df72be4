/* Stand-in for media3's Tracks: the groups of the current media and which tracks are selected. */
package androidx.media3.common;

import java.util.ArrayList;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(new ArrayList<>());

    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup group;
        private final boolean[] selected;

        public Group(TrackGroup group, boolean[] selected) {
            this.group = group;
            this.selected = selected;
            length = group.formats.length;
        }

        public int getType() { return group.type; }

        public TrackGroup getMediaTrackGroup() { return group; }

        public Format getTrackFormat(int i) { return group.formats[i]; }

        /**
         * This always returns true here. media3 answers from the renderers' format support, so it
         * can return false.
         */
        public boolean isTrackSupported(int i) { return true; }

        public boolean isTrackSelected(int i) { return selected[i]; }
    }
}
