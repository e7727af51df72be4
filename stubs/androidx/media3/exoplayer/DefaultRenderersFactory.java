/* Stand-in for media3's DefaultRenderersFactory: holds its decoder fallback setting. */
package androidx.media3.exoplayer;

import android.content.Context;

public class DefaultRenderersFactory {
    private boolean decoderFallback;

    public DefaultRenderersFactory(Context context) { }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        decoderFallback = enable;
        return this;
    }
}
