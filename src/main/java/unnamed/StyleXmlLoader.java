/*
 * Parses a style XML file into a tile layer, then redirects its thumbnail items to resolved
 * sources. loadStyle opens the file's stream, and during parse createThumbnail records each
 * surface in sourceMap under a hashed key. StyleSourceResolver then resolves sourceMap against the
 * shared mapping and sourceList, passing whether the platform is iOS. Finally applyReplacements
 * rebuilds every ThumbnailOptions item whose sourceKey has an entry in mapping. Any failure is
 * wrapped in InvalidSpecException, and the stream is closed in every case.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * XML style loader.
 */
public class StyleXmlLoader extends BaseXmlParser {

    /**
     * Filled by createThumbnail during parsing, keyed by the Integer size key.
     */
    public final Map sourceMap = new HashMap<>();
    public final Map mapping;
    public final List sourceList;

    public StyleXmlLoader(StyleFile streamSource, XmlPullParser parser, IndexResolver resolver, Map mapping, List sourceList) {
        super(streamSource, parser, resolver);
        this.mapping = mapping;
        this.sourceList = sourceList;
    }

    public static TextLayoutEngine loadStyle(StyleFile streamSource, IndexResolver resolver) {
        InputStream is = null;
        try {
            XmlPullParser parser = BaseXmlParser.parserFactory().newPullParser();
            Map mapping = new HashMap<>();
            List sourceList = new ArrayList<>();
            StyleXmlLoader loader = new StyleXmlLoader(streamSource, parser, resolver, mapping, sourceList);
            is = streamSource.openStream();
            parser.setInput(is, null);
            loader.parse();
            // Runs after parsing, so sourceMap holds every surface the file referenced.
            StyleSourceResolver.resolve(loader.sourceMap, mapping, sourceList, true, DecoderFactory.platform == Platform.IOS);
            return applyReplacements(loader.layer, mapping);
        } catch (Exception e) {
            throw new TextLayoutEngine.InvalidSpecException(e.getMessage(), e);
        } finally {
            // Also reached when opening or parsing failed, in which case is may still be null.
            StreamUtils2.closeQuietly(is);
        }
    }

    public static void applySourceReplacements(FilterRule rule, Map map, ThumbnailOptions.Builder builder) {
        for (int i = 0, count = rule.items.length; i < count; i++) {
            // Only ThumbnailOptions items whose sourceKey has an entry are rebuilt; the others are
            // left as they are. Children are then walked recursively.
            if (rule.items[i] instanceof ThumbnailOptions) {
                ThumbnailOptions filter = (ThumbnailOptions) rule.items[i];
                ResolvedSource callback = (ResolvedSource) map.get(filter.sourceKey);
                if (null != callback) {
                    // One builder is shared across the whole walk; mergeFrom loads each filter's
                    // values before the listener is replaced.
                    rule.items[i] = builder.mergeFrom(filter).setCallback(null).setListener(callback).build();
                }
            }
        }
        for (FilterRule child : rule.children) {
            applySourceReplacements(child, map, builder);
        }
    }

    public static TextLayoutEngine applyReplacements(BaseTileLayer layer, Map map) {
        ThumbnailOptions.Builder builder = ThumbnailOptions.builder();
        FilterRule[] rules = layer.getRules();
        for (FilterRule child : rules) {
            applySourceReplacements(child, map, builder);
        }
        return layer;
    }

    @Override
    public ThumbnailOptions createThumbnail(ThumbnailOptions.Builder builder, String str, SizedSurface SizedSurface) {
        File tileDir = DecoderFactory.resolveFile(config.getBaseDir(), str);
        // Example: the same file at the same width, height and scale gives the same key, so a
        // later surface replaces the earlier one in sourceMap.
        int size = (tileDir.getAbsolutePath() + "|" + builder.width + "|" + builder.height + "|" + builder.scale).hashCode();
        sourceMap.put(size, SizedSurface);
        return builder.setSize(size).build();
    }

    @Override
    public BaseTileLayer createLayer(FilterRule[] ruleArr) {
        // The layer gets the same mapping and sourceList objects that loadStyle later hands to the
        // resolver.
        return new CachedTileLayer(source, resolver, ruleArr, options, config.getSettings(), mapping, sourceList);
    }

}
