/* Stand-in for media3's C: the constants that the player and the plugin use. */
package androidx.media3.common;

public final class C {
    private C() { }

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
}
