package unnamed;

import androidx.customview.poolingcontainer.PoolingContainerListener;

import java.util.ArrayList;

public final class ItemList {
    public final ArrayList items = new ArrayList();
	
	public final void discardLast() {
		int itemIndex = items.size() - 1;
		// Releases from the last item down to the first; an empty list leaves nothing to do.
		for (; itemIndex >= 0; itemIndex--) {
			((PoolingContainerListener) this.items.get(itemIndex)).onRelease();
		}
	}
}
