/*
 * Downloads a feed over HTTP and hands the parsed response to a listener. load() queues fetchFeed
 * on a single-thread executor, so feeds load one after another in call order. fetchFeed makes a
 * two-thread pool per call and submits the download task. It waits for that result, then submits
 * the parse task and waits again. Builder supplies the defaults: UTF-8 from its no-argument
 * constructor, and build() creates an OkHttpClient when no call factory is set.
 */
package unnamed;

import android.content.Context;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class RssFeedLoader {
    public Call.Factory callFactory;
    public final Charset charset;
    /**
     * Read when the result arrives, not when load is called. While it is null, results and errors
     * are both dropped.
     */
    public ResponseCallback listener;
    public ExecutorService singleService;
    /**
     * Replaced by each fetchFeed call.
     */
    public ExecutorService service;
    public static final Companion COMPANION = new Companion(null);

    /**
     * The context and expiration are accepted for callers of the builder; feeds are not cached.
     */
    public RssFeedLoader(Call.Factory callFactory, Charset charset, Context k, Long l) {
        this.callFactory = callFactory;
        this.charset = charset;
    }

    // Downloads the feed, parses it on a second task and reports the result or the error to the listener.
    public static final void fetchFeed(RssFeedLoader loader, String url) {
        // Both futures are awaited with get(), so the worker thread blocks until the download and
        // the parse finish. An exception inside either task arrives wrapped in an
        // ExecutionException and goes to onError.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        loader.service = executor;
        Future download = executor.submit(new FeedFetchTask(url, loader.callFactory, loader.charset));
        try {
            String rssFeed = (String) download.get();
            Future parsing = loader.service.submit(new XmlParseCallable(rssFeed));
            ResponseCallback listener = loader.listener;
            if (listener != null) {
                listener.onSuccess((FeedResponse) parsing.get());
            }
        } catch (Exception e) {
            ResponseCallback listener = loader.listener;
            if (listener != null) {
                listener.onError(e);
            }
        } finally {
            // shutdown lets submitted tasks finish but accepts no new ones. The next call builds a
            // fresh pool.
            loader.service.shutdown();
        }
    }

    public final void load(String url) {
        // Created on the first load and reused afterwards.
        if (this.singleService == null) {
            this.singleService = Executors.newSingleThreadExecutor();
        }

        ExecutorService executor = this.singleService;
        executor.submit(() -> fetchFeed(this, url));
    }

    public final void setListener(ResponseCallback listener) {
        this.listener = listener;
    }

    /**
     * The marker argument is ignored. build() goes through this constructor.
     */
    public RssFeedLoader(Call.Factory callFactory, Charset charset, Context context, Long l, Object marker) {
        this(callFactory, charset, context, l);
    }

    public static final class Builder {
        public Call.Factory callFactory;
        public Charset charset;
        public Context context;
        public Long cacheExpirationMillis;

        public Builder() {
            // Mask 15 replaces all four arguments with their defaults.
            this((Call.Factory) null, (Charset) null, (Context) null, (Long) null, 15, (Object) null);
        }

        public Builder(Call.Factory callFactory, Charset charset, Context k, Long l) {
            this.callFactory = callFactory;
            this.charset = charset;
            this.context = k;
            this.cacheExpirationMillis = l;
        }

        // each set bit of mask replaces the matching argument with its default
        public Builder(Call.Factory callFactory, Charset charset, Context context, Long expiration, int mask, Object marker) {
            // Mask 2 keeps everything except charset, which becomes UTF-8. Mask 15 gives null,
            // UTF-8, null, null.
            this((mask & 1) != 0 ? null : callFactory, (mask & 2) != 0 ? StandardCharsets.UTF_8 : charset, (mask & 4) != 0 ? null : context,
                    (mask & 8) != 0 ? null : expiration);
        }

        /**
         * A missing call factory becomes a new OkHttpClient here; the other fields pass through unchanged.
         */
        public final RssFeedLoader build() {
            Call.Factory factory = this.callFactory;
            if (factory == null) {
                factory = new OkHttpClient();
            }

            return new RssFeedLoader(factory, this.charset, this.context, this.cacheExpirationMillis, (Object) null);
        }

        /**
         * Compares all four fields with Objects.equals.
         */
        public boolean equals(Object other) {
            // The same instance is equal at once, without comparing fields.
            if (this != other) {
                if (!(other instanceof Builder)) {
                    return false;
                }

                Builder builder = (Builder) other;
                if (!Objects.equals(this.callFactory, builder.callFactory)) {
                    return false;
                }

                if (!Objects.equals(this.charset, builder.charset)) {
                    return false;
                }

                if (!Objects.equals(this.context, builder.context)) {
                    return false;
                }

                if (!Objects.equals(this.cacheExpirationMillis, builder.cacheExpirationMillis)) {
                    return false;
                }
            }

            return true;
        }

        public int hashCode() {
            Call.Factory factory = this.callFactory;
            int expirationHash = 0;
            int factoryHash;
            if (factory == null) {
                factoryHash = 0;
            } else {
                factoryHash = factory.hashCode();
            }

            // Combines the fields in declaration order with the multiplier 31. A null call
            // factory, context or expiration counts as 0, while charset is hashed directly.
            int result = (factoryHash * 31 + this.charset.hashCode()) * 31;
            Context context = this.context;
            int contextHash;
            if (context == null) {
                contextHash = 0;
            } else {
                contextHash = context.hashCode();
            }

            result = (result + contextHash) * 31;
            Long expiration = this.cacheExpirationMillis;
            if (expiration != null) {
                expirationHash = expiration.hashCode();
            }

            return result + expirationHash;
        }

        public String toString() {
            return "Builder(callFactory=" + this.callFactory + ", charset=" + this.charset + ", context=" + this.context + ", cacheExpirationMillis=" + this.cacheExpirationMillis + ")";
        }
    }

    /**
     * Holds no state. The marker constructor ignores its argument.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(Object marker) {
            this();
        }
    }
}
