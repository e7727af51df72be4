/* Stand-in for media3's DefaultExtractorsFactory: holds its TS flags. */
package androidx.media3.extractor;

public class DefaultExtractorsFactory {
    private int tsFlags;

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        tsFlags = flags;
        return this;
    }
}
