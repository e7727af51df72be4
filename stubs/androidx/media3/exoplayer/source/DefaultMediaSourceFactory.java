/* Stand-in for media3's DefaultMediaSourceFactory: the data source and extractors the player reads with. */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public class DefaultMediaSourceFactory {
    public final DefaultHttpDataSource.Factory dataSourceFactory;
    public final DefaultExtractorsFactory extractorsFactory;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory,
                                     DefaultExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }
}
