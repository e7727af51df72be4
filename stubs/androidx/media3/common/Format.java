/* Stand-in for media3's Format: what a playlist says of one track. */
package androidx.media3.common;

public final class Format {
    public final String label;
    public final String language;
    public final int channelCount;

    public Format(String label, String language, int channelCount) {
        this.label = label;
        this.language = language;
        this.channelCount = channelCount;
    }
}
