/*
 * Callable that keeps a URL, an OkHttp call factory and a charset, each checked non-null at
 * construction; every call() builds a fresh FeedFetchTask from them and returns its string,
 * letting its IOException propagate.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.Call;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

public final class UrlFetchTask implements Callable {
    public final String url;
    public final Call.Factory callFactory;
    public final Charset charset;

    public UrlFetchTask(String url, Call.Factory callFactory, Charset charset) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(callFactory, "callFactory");
        Intrinsics.checkNotNullParameter(charset, "charset");
        this.url = url;
        this.callFactory = callFactory;
        this.charset = charset;
    }

    @Override
    public String call() throws IOException {
        return new FeedFetchTask(url, callFactory, charset).call();
    }
}
