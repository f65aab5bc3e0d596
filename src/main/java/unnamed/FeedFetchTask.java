package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a feed's XML; the body is decoded with the given charset, or the one the server
 * names when none is given.
 */
public class FeedFetchTask implements Callable<String> {
    public final String url;
    public final Call.Factory callFactory;
    public final Charset charset;

    public FeedFetchTask(String url, Call.Factory callFactory, Charset charset) {
        this.url = url;
        this.callFactory = callFactory;
        this.charset = charset;
    }

    @Override
    public String call() throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = callFactory.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return charset == null ? body.string() : new String(body.bytes(), charset);
        }
    }
}
