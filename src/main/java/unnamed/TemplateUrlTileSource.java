/*
 * Builds tile URLs from a base URL and a path template with {X}, {Y} and {Z} placeholders. The
 * constructor splits the template into literal and placeholder parts once. buildUrl then joins the
 * base URL, the formatter's expansion of those parts for a TileKey, and an optional key=value
 * query. mapX, mapY and mapZ pass coordinates through unchanged and can be overridden to remap
 * them before substitution. createLoader supplies an HTTP stream factory when the builder gave
 * none.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

public abstract class TemplateUrlTileSource extends AbstractTileSource {
    public static final UrlFormatter DEFAULT_FORMATTER = new TemplateUrlFormatter();
    public Map<String, String> queryParams = Collections.emptyMap();
    public final URL baseUrl;
    public final String[] pathParts;
    public UrlFormatter formatter = DEFAULT_FORMATTER;
    public String queryValue;
    public String queryKey = "key";
    public StreamSource.StreamFactory loaderFactory;

    public TemplateUrlTileSource(Builder builder) {
        super(builder);
        this.queryKey = Builder.getQueryKey(builder);
        this.queryValue = Builder.getQueryValue(builder);
        // A malformed base URL makes construction fail with IllegalArgumentException.
        this.baseUrl = parseUrl(builder.baseUrl);
        // Splitting on both braces alternates literals and names, so tiles/{Z}/{X}/{Y}.png gives
        // tiles/, Z, /, X, /, Y, .png. A template starting with a brace yields a leading empty
        // part, which appends nothing.
        this.pathParts = builder.pathTemplate.split("\\{|\\}");
        this.loaderFactory = Builder.getLoaderFactory(builder);
    }

    @Override
    public void init() {
    }

    @Override
    public FileOpenResult open() {
        return FileOpenResult.SUCCESS;
    }

    public StreamSource createLoader() {
        // The default factory is created on first use and kept for later calls.
        if (loaderFactory == null) {
            loaderFactory = new HttpTileSource.HttpTileSourceFactory();
        }
        return loaderFactory.create(this);
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public String[] getPathParts() {
        return pathParts;
    }

    public String buildUrl(TileKey key) {
        StringBuilder sb = new StringBuilder();
        // The formatted path is appended directly after the base URL's string form, with no
        // separator added.
        sb.append(baseUrl);
        sb.append(formatter.format(this, key));
        // At most one query pair is appended, and only when a value is set.
        if (queryValue != null) {
            sb.append("?");
            sb.append(queryKey);
            sb.append("=");
            sb.append(queryValue);
        }
        return sb.toString();
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    public int mapX(final int x) {
        return x;
    }

    public int mapY(final int y) {
        return y;
    }

    public int mapZ(final int zoomLevel) {
        return zoomLevel;
    }

    public UrlFormatter getFormatter() {
        return formatter;
    }

    public interface UrlFormatter {
        String format(TemplateUrlTileSource source, TileKey key);
    }

    public static class TemplateUrlFormatter implements UrlFormatter {
        @Override
        public String format(final TemplateUrlTileSource source, final TileKey key) {
            final StringBuilder sb = new StringBuilder();
            for (String part : source.getPathParts()) {
                // Only parts that are exactly X, Y or Z are substituted. Any other part, other
                // single letters included, is copied as is, so {x} stays a literal x.
                if (part.length() == 1) {
                    switch (part.charAt(0)) {
                        case 'X':
                            sb.append(source.mapX(key.x));
                            continue;
                        case 'Y':
                            sb.append(source.mapY(key.y));
                            continue;
                        case 'Z':
                            sb.append(source.mapZ(key.zoom));
                            continue;
                    }
                }
                sb.append(part);
            }
            return sb.toString();
        }
    }

    public final URL parseUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builder values are read once by the TemplateUrlTileSource constructor; later changes to the builder
     * do not reach a built source.
     */
    public static abstract class Builder extends AbstractTileSource.Builder {
        /**
         * queryKey has no setter in this builder and defaults to key.
         */
        public String baseUrl;
        public String pathTemplate;
        public String queryValue;
        public String queryKey = "key";
        public StreamSource.StreamFactory loaderFactory;

        public Builder(String baseUrl, String pathTemplate) {
            this.baseUrl = baseUrl;
            this.pathTemplate = pathTemplate;
        }

        /**
         * Each setter returns self() cast to Builder so calls can be chained.
         */
        public Builder queryValue(String queryValue) {
            this.queryValue = queryValue;
            return (Builder) self();
        }

        public Builder loaderFactory(StreamSource.StreamFactory loaderFactory) {
            this.loaderFactory = loaderFactory;
            return (Builder) self();
        }

        public Builder pathTemplate(String pathTemplate) {
            this.pathTemplate = pathTemplate;
            return (Builder) self();
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return (Builder) self();
        }

        /**
         * Static accessors that the source constructor uses to copy builder values.
         */
        public static StreamSource.StreamFactory getLoaderFactory(Builder builder) {
            return builder.loaderFactory;
        }

        public static String getQueryValue(Builder builder) {
            return builder.queryValue;
        }

        public static String getQueryKey(Builder builder) {
            return builder.queryKey;
        }
    }
}
