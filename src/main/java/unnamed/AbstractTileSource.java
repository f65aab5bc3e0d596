/*
 * Base for tile sources. Subclasses implement init, open and createProvider. This class holds the
 * shared settings (name, zoom-range layers, scale, quality, capacity, padding, cache size) and a
 * free-form extras map. Settings come from the field defaults, from the three-int constructor, or
 * are copied from a Builder whose own defaults match these. open reports its outcome as a
 * FileOpenResult value.
 */
package unnamed;

import java.util.HashMap;

@SuppressWarnings("serial")
public abstract class AbstractTileSource {


    public String name;

    public ZoomFadeLayer.ZoomRange[] layers;
    public final ParamMap extras = new ParamMap();
    public float scale = 1;
    public int quality = 2;
    public int capacity = 20;
    public int padding = 17;
    public int cacheSize = 256;

    public AbstractTileSource() {

    }

    /**
     * Sets only quality, capacity and padding. scale and cacheSize keep their defaults, and name
     * and layers stay null.
     */
    public AbstractTileSource(int quality, int capacity, int padding) {
        this.quality = quality;
        this.capacity = capacity;
        this.padding = padding;
    }

    /**
     * Copies every Builder setting except extras, which Builder does not have, so extras starts
     * empty. The layers array reference is shared with the builder, not copied.
     */
    public AbstractTileSource(Builder builder) {
        this.scale = builder.scale;
        this.quality = builder.quality;
        this.capacity = builder.capacity;
        this.padding = builder.padding;
        this.layers = builder.layers;
        this.name = builder.name;
        this.cacheSize = builder.cacheSize;

    }

    public float getScale() {
        return scale;
    }

    public void setLayers(ZoomFadeLayer.ZoomRange[] layers) {
        this.layers = layers;
    }

    public abstract void init();

    public ZoomFadeLayer.ZoomRange[] getLayers() {
        return this.layers;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public int getQuality() {
        return this.quality;
    }

    public abstract FileOpenResult open();

    public abstract TileLoader2 createProvider();

    public static class FileOpenResult {
        /**
         * A shared success instance; its fields are final, so it can be reused instead of
         * constructing a new one.
         */
        public static final FileOpenResult SUCCESS = new FileOpenResult();

        public final boolean success;
        public final String errorMessage;

        /**
         * Constructor for success
         */
        public FileOpenResult() {
            this.success = true;
            this.errorMessage = null;
        }

        /**
         * Constructor for failure
         *
         * @param errorMessage the error message, or null for a generic one
         */
        public FileOpenResult(String errorMessage) {
            this.success = false;
            // A null message becomes "error", so a failed result never has a null errorMessage,
            // while a successful one always does.
            this.errorMessage = errorMessage != null ? errorMessage : "error";
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "FileOpenResult [success=" + success + ", errorMessage="
                    + errorMessage + "]";
        }
    }

    /**
     * Class that may contain values of any type.
     * Values are accessed off a key as in the Map interface.
     */
    public static class ParamMap extends HashMap {

        public ParamMap() {
            super();
        }

        @Override
        public boolean equals(Object obj) {
            // Only another ParamMap can be equal, even when a plain map holds the same entries;
            // the two entry sets are then compared pair by pair.
            if (!(obj instanceof ParamMap))
                return false;

            ParamMap o = (ParamMap) obj;

            if (!entrySet().equals(o.entrySet()))
                return false;

            return true;
        }
    }

    public static abstract class Builder {
        public float scale = 1;
        public int quality = 2;
        public int capacity = 20;
        public int padding = 17;
        public ZoomFadeLayer.ZoomRange[] layers;
        public String name;
        public int cacheSize = 256;

        public Builder() {
        }

        public Builder setPadding(int padding) {
            this.padding = padding;
            // Returns self(), which is this, so setter calls can be chained.
            return self();
        }


        public Builder self() {
            return this;
        }

    }
}
