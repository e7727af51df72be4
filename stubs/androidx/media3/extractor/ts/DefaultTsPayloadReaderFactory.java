/* Stand-in for media3's DefaultTsPayloadReaderFactory: its flag values. */
package androidx.media3.extractor.ts;

public final class DefaultTsPayloadReaderFactory {
    private DefaultTsPayloadReaderFactory() { }

    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;
    public static final int FLAG_DETECT_ACCESS_UNITS = 1 << 3;
}
