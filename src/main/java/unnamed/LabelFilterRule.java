/*
 * A tile source layer whose workers rewrite each tile's tags. A tag whose name matches one of five
 * predefined keys is swapped for that key's shared entry, and every other tag passes through
 * unchanged. The constructor passes 150 to the base class and sets a zoom range on the task queue;
 * by default the range comes from the render engine's root-node scales. createWorker gives each
 * worker a reference back to this layer.
 */
package unnamed;

import org.oscim.utils.FastMath;

public class LabelFilterRule extends AbstractSourceLayer {

    public static class Filter2 extends TileLayer {
        public final TagSet result;

        /**
         * For every tag the keys are checked in this order, and the first name match wins.
         */
        public static final NamedText[] TAG_KEYS = {
                new NamedText("name"),
                new NamedText("addr:housenumber"),
                new NamedText("ref"),
                new NamedText("height"),
                new NamedText("min_height")
        };

        public Filter2(AbstractSourceLayer abstractSourceLayer) {
            super(abstractSourceLayer);
            this.result = new TagSet();
        }

        @Override
        public TagSet resolveTile(TagSet sourceItems) {
            Tag[] items = sourceItems.getItems();
            this.result.clear();
            int size = sourceItems.size();
            for (int i = 0; i < size; i++) {
                Tag item = items[i];
                // A matching tag is replaced by its predefined entry; any other tag is copied as is.
                boolean replaced = false;
                for (NamedText namedText : TAG_KEYS) {
                    if (TextureLoader.equal(item.name, namedText.name)) {
                        this.result.add(namedText.text);
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    this.result.add(item);
                }
            }
            return this.result;
        }
    }

    public LabelFilterRule(RenderEngine renderEngine, int min, int max) {
        super(renderEngine, 150);
        this.taskQueue.configure(min, max);
    }

    public LabelFilterRule(RenderEngine renderEngine) {
        // Turns the root node's minimum and maximum scale into integer log2 levels, so a scale of
        // 4096 gives 12. The int cast truncates fractional scales before the logarithm is taken.
        this(renderEngine, FastMath.log2((int) renderEngine.getRootNode().minScale), FastMath.log2((int) renderEngine.getRootNode().maxScale));
    }

    @Override
    public TileLoaderThread createWorker() {
        return new Filter2(this);
    }
}
