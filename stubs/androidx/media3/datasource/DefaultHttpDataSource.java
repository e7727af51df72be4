/* Stand-in for media3's DefaultHttpDataSource: reads a whole http(s) resource with its settings. */
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() { }

    public static final class Factory {
        private String userAgent;
        private boolean crossProtocolRedirects;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            crossProtocolRedirects = allow;
            return this;
        }

        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }

        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }

        /**
         * media3's Factory has no read method and only creates data sources. Here read fetches the
         * whole body and returns it as UTF-8 text.
         */
        public String read(String url) throws PlaybackException {
            try {
                for (int hops = 0; ; hops++) {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(connectTimeoutMs);
                    c.setReadTimeout(readTimeoutMs);
                    c.setInstanceFollowRedirects(false);
                    if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                    int status = c.getResponseCode();
                    String next = c.getHeaderField("Location");
                    if (status / 100 == 3 && next != null && hops < 20) {
                        URL to = new URL(new URL(url), next);
                        if (crossProtocolRedirects || to.getProtocol().equals(new URL(url).getProtocol())) {
                            url = to.toString();
                            continue;
                        }
                    }
                    if (status / 100 != 2) {
                        throw new PlaybackException("Response code: " + status, null,
                            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
                    }
                    try (InputStream in = c.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        in.transferTo(out);
                        return out.toString("UTF-8");
                    }
                }
            } catch (IOException e) {
                // Every IOException becomes a connection failure here, timeouts included; media3
                // gives a timeout its own error code.
                throw new PlaybackException(e.toString(), e,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
        }
    }
}
