/*
 * Orients itself horizontally when its container is a RowContainer, otherwise vertically, and
 * takes its size from the first resolve call.
 */
package unnamed;

import java.util.List;

public class DimensionWidget extends RenderStyle {
    public int count;

    public DimensionWidget(Container container) {
        super(container);
        if (container instanceof RowContainer) {
            this.orientation = Orientation.HORIZONTAL_DIMENSION;
        } else {
            this.orientation = Orientation.VERTICAL_DIMENSION;
        }
    }

    @Override
    public void resolve(int i) {
        // Later calls return early, so the first size sticks and listeners run at most once.
        if (this.resolved) {
            return;
        }
        this.resolved = true;
        this.size = i;
        for (Callback2 listener : (List<Callback2>) this.listeners) {
            listener.accept(listener);
        }
    }
}
