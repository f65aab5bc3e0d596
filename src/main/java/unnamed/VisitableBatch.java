package unnamed;

import java.util.ArrayList;

/**
 * TYPE is a single shared Product. Every create() returns that same instance.
 */
public class VisitableBatch extends AbstractObjectFactory {
    public static final Product TYPE = new Product();

    public final int count;
    public final ArrayList items;
    public final float threshold;

    public VisitableBatch(final ArrayList items, final int count, final float threshold) {
        this.items = items;
        this.count = count;
        this.threshold = threshold;
    }

    /**
     * Casts obj to MapCandidatesListener, so any other type throws ClassCastException. The visitor is then run
     * on this batch.
     */
    @Override
    public void recycle(Object obj) {
        accept((MapCandidatesListener) obj);
    }

    @Override
    public Product create() {
        return TYPE;
    }

    public void accept(MapCandidatesListener v) {
        v.visit(this);
    }
}
