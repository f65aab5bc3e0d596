/*
 * Indexes the TiffField entries of one image directory by tag, and the constructor derives the
 * layout from them. The image counts as tiled when no RowsPerStrip field is present, and the
 * constructor also sets a planar configuration and a decompressor chosen from the Compression
 * code. Every getter reads through getValue, which yields null for an absent tag.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

public class ImageFileDirectory {

    public final Map<GeoKey, TiffField> entries = new HashMap<>();
    public final SortedSet<TiffField> sortedEntries;
    public Map cache = null;
    public ByteReader source;
    public int stripIndex = -1;

    public boolean tiled;
    public int planarConfig;
    public Decompressor decompressor;

    /**
     * Entries are put into the map in sorted order, so when a tag repeats, the last entry wins. A
     * missing planar configuration counts as 1, and any value other than 1 or 2 throws
     * WrappedRuntimeException.
     */
    public ImageFileDirectory(SortedSet<TiffField> imageFileDirectoryEntries, ByteReader source, boolean cacheTags) {
        this.sortedEntries = imageFileDirectoryEntries;
        for (TiffField e : sortedEntries) {
            entries.put(e.getTag(), e);
        }
        this.source = source;
        setCacheEnabled(cacheTags);
        if (this.getRowsPerStrip() == null) {
            tiled = true;
        } else {
            tiled = false;
        }
        Integer config = getPlanarConfiguration();
        planarConfig = config != null ? config : 1;
        switch (planarConfig) {
            case 1:
            case 2:
                break;
            default:
                throw new WrappedRuntimeException(
                    "Invalid planar configuration: " + planarConfig
                );
        }
        // A missing Compression field counts as 1, which means no compression. Codes 6, 7, 8 and
        // 32946 get a ListenerPlaceholder and then fall into the empty default. Any code not
        // listed leaves decompressor null.
        Integer compression = getCompression();
        if (compression == null) {
            compression = 1;
        }
        switch (compression) {
            case 1:
                decompressor = new NoneDecompressor();
                break;
            case 32773:
                decompressor = new PackBitsDecompressor();
                break;
            case 2:
            case 3:
            case 4:
                // CCITT fax codes: no decoder here reads them, so decompressor stays null.
                break;
            case 5:
                decompressor = new LzwDecompressor();
                break;
            case 6:
            case 7:
            case 8:
            case 32946:
                decompressor = new ListenerPlaceholder();
            default:
        }
    }

    public TiffField getEntry(GeoKey key) {
        return entries.get(key);
    }

    public Integer getCompression() {
        return getInteger(GeoKey.Compression);
    }

    public final Object getValue(GeoKey tag) {
        TiffField e = entries.get(tag);
        return e != null ? e.getValue() : null;
    }

    public Number getImageLength() {
        return getNumber(GeoKey.ImageLength);
    }

    public Number getImageWidth() {
        return getNumber(GeoKey.ImageWidth);
    }

    /**
     * A field holding another type throws ClassCastException here, while an absent tag passes
     * through as null.
     */
    public final Integer getInteger(GeoKey tag) {
        return (Integer) getValue(tag);
    }

    public final Number getNumber(GeoKey tag) {
        return (Number) getValue(tag);
    }

    public Integer getPlanarConfiguration() {
        return getInteger(GeoKey.PlanarConfiguration);
    }

    public Number getRowsPerStrip() {
        return getNumber(GeoKey.RowsPerStrip);
    }

    /**
     * Enabling keeps a cache that already exists rather than replacing it, and disabling drops the
     * cache.
     */
    public final void setCacheEnabled(boolean cacheEnabled) {
        if (cacheEnabled) {
            if (cache == null)
                cache = new HashMap();
        } else {
            cache = null;
        }
    }
}
