package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

/**
 * All arguments are null-checked at construction. call() fetches on whichever thread runs the task
 * and lets IOException propagate.
 */
public final class UrlFetchTask implements Callable {
    public final String url;
    public final HttpCall.Factory callFactory;
    public final Charset charset;

    public UrlFetchTask(String url, HttpCall.Factory callFactory, Charset charset) {
        Preconditions.checkNotNull(url, "url");
        Preconditions.checkNotNull(callFactory, "callFactory");
        Preconditions.checkNotNull(charset, "charset");
        this.url = url;
        this.callFactory = callFactory;
        this.charset = charset;
    }

    @Override
    public String call() throws IOException {
        return UrlFetcher.Companion.fetch(url, callFactory, charset);
    }
}
