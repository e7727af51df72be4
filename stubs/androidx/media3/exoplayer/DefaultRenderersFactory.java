/* Stand-in for media3's DefaultRenderersFactory: the stand-in player renders nothing, so it keeps no setting. */
package androidx.media3.exoplayer;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) { }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { return this; }
}
