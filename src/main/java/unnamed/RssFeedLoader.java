package unnamed;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class RssFeedLoader {
    public qe1.a callFactory;
    public final Charset charset;
    public ku4 listener;
    public ExecutorService singleService;
    public ExecutorService service;
    public final el1 scope;
    public td1 cache;
    public static final Companion COMPANION = new Companion(null);

    /**
     * The cache is created only when both a context and an expiration are given.
     */
    public RssFeedLoader(qe1.a callFactory, Charset charset, Context k, Long l) {
        this.callFactory = callFactory;
        this.charset = charset;
        this.scope = sj3.b(null, 1, null);
        if (k != null && l != null) {
            this.cache = td1.d.a(k, l);
        }
    }

    // Downloads the feed, parses it on a second task and reports the result or the error to the listener.
    public static final void fetchFeed(RssFeedLoader loader, String url) {
        // Each fetch gets its own two-thread pool, stored in service and shut down when done. The
        // parse is submitted only after the download has returned.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        loader.service = executor;
        Future download = executor.submit(new f47(url, loader.callFactory, loader.charset));
        try {
            String rssFeed = (String) download.get();
            Future parsing = loader.service.submit(new g47(rssFeed));
            // The listener is read when the result is ready; if it is null, the result is dropped.
            ku4 listener = loader.listener;
            if (listener != null) {
                listener.b((wg1) parsing.get());
            }
        } catch (Exception e) {
            ku4 listener = loader.listener;
            if (listener != null) {
                listener.a(e);
            }
        } finally {
            loader.service.shutdown();
        }
    }

    /**
     * All loads share one lazily created single-thread executor, so feeds are fetched one at a
     * time in call order.
     */
    public final void load(String url) {
        if (this.singleService == null) {
            this.singleService = Executors.newSingleThreadExecutor();
        }

        ExecutorService executor = this.singleService;
        executor.submit(() -> fetchFeed(this, url));
    }

    public final void setListener(ku4 listener) {
        this.listener = listener;
    }

    /**
     * marker is ignored.
     */
    public RssFeedLoader(qe1.a callFactory, Charset charset, Context context, Long l, wu1 marker) {
        this(callFactory, charset, context, l);
    }

    public static final class Builder {
        public qe1.a callFactory;
        public Charset charset;
        public Context context;
        public Long cacheExpirationMillis;

        public Builder() {
            this((qe1.a) null, (Charset) null, (Context) null, (Long) null, 15, (wu1) null);
        }

        public Builder(qe1.a callFactory, Charset charset, Context k, Long l) {
            this.callFactory = callFactory;
            this.charset = charset;
            this.context = k;
            this.cacheExpirationMillis = l;
        }

        // each set bit of mask replaces the matching argument with its default
        public Builder(qe1.a callFactory, Charset charset, Context context, Long expiration, int mask, wu1 marker) {
            // Mask 2 keeps everything except charset, which becomes eh1.b. Mask 15 gives null,
            // eh1.b, null, null.
            this((mask & 1) != 0 ? null : callFactory, (mask & 2) != 0 ? eh1.b : charset, (mask & 4) != 0 ? null : context,
                    (mask & 8) != 0 ? null : expiration);
        }

        /**
         * A missing call factory becomes a new ht4 here; the other fields pass through unchanged.
         */
        public final RssFeedLoader build() {
            qe1.a factory = this.callFactory;
            if (factory == null) {
                factory = new ht4();
            }

            return new RssFeedLoader(factory, this.charset, this.context, this.cacheExpirationMillis, (wu1) null);
        }

        /**
         * Compares all four fields with hi3.d.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (!(other instanceof Builder)) {
                    return false;
                }

                Builder builder = (Builder) other;
                if (!hi3.d(this.callFactory, builder.callFactory)) {
                    return false;
                }

                if (!hi3.d(this.charset, builder.charset)) {
                    return false;
                }

                if (!hi3.d(this.context, builder.context)) {
                    return false;
                }

                if (!hi3.d(this.cacheExpirationMillis, builder.cacheExpirationMillis)) {
                    return false;
                }
            }

            return true;
        }

        public int hashCode() {
            qe1.a factory = this.callFactory;
            int expirationHash = 0;
            int factoryHash;
            if (factory == null) {
                factoryHash = 0;
            } else {
                factoryHash = factory.hashCode();
            }

            // A null factory, context or expiration hashes to 0.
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

    public static final class Companion {
        public Companion() {
        }

        public Companion(wu1 marker) {
            this();
        }
    }
}
