/* Stand-in for media3's DefaultMediaSourceFactory: the data source the player reads with. */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public class DefaultMediaSourceFactory {
    public final DefaultHttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory,
                                     DefaultExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
