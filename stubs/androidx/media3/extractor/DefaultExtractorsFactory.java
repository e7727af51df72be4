/* Stand-in for media3's DefaultExtractorsFactory: the stand-in player reads only playlists, so it keeps no TS flag. */
package androidx.media3.extractor;

public class DefaultExtractorsFactory {
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) { return this; }
}
