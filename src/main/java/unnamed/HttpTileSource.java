/*
 * Fetches one map tile over HTTP with OkHttp and exposes its body as an InputStream: setListener
 * issues the request and stores the stream, read returns it, and close or handleFlag release it.
 * The factory builds a new client from one shared builder for each source it creates.
 */
package unnamed;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTileSource implements StreamSource {

    public static final Logger LOG = LoggerFactory.getLogger(HttpTileSource.class);
    public InputStream stream;
    public final OkHttpClient httpClient;
    public final TemplateUrlTileSource tileUrlProvider;

    public HttpTileSource(OkHttpClient httpClient, TemplateUrlTileSource tileUrlProvider) {
        this.httpClient = httpClient;
        this.tileUrlProvider = tileUrlProvider;
    }

    @Override
    public void setListener(TileKey t) {
        if (t == null) {
            throw new IllegalArgumentException("Tile cannot be null.");
        }
        try {
            String urlS = this.tileUrlProvider.buildUrl(t);
            URL url = new URL(urlS);
            Request.Builder builder = new Request.Builder().url(url);
            // Entries from getQueryParams are sent as request headers, not appended to the URL.
            for (Map.Entry<String, String> h : this.tileUrlProvider.getQueryParams().entrySet()) {
                builder.header(h.getKey(), h.getValue());
            }
            Request request = builder.build();
            // The call is synchronous, so this blocks the calling thread until the response
            // arrives.
            Response response = this.httpClient.newCall(request).execute();
            // On a failed status or any exception nothing is thrown and the stream field is not
            // set, so read() returns null unless an earlier stream is still held.
            if (!response.isSuccessful()) {
                LOG.error("HTTP " + response.code() + " for " + urlS);
                response.close();
                return;
            }
            stream = response.body().byteStream();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean handleFlag(boolean result) {
        this.close();
        return result;
    }

    @Override
    public void close() {
        if (stream == null) return;
        try {
            stream.close();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        stream = null;
    }

    @Override
    public InputStream read() {
        return stream;
    }

    public static class HttpTileSourceFactory implements StreamSource.StreamFactory {
        public final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        @Override
        public StreamSource create(TemplateUrlTileSource url) {
            return new HttpTileSource(this.clientBuilder.build(), url);
        }
    }
}
