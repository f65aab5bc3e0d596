package unnamed;

import java.util.ArrayList;

public final class ItemList {
    public final ArrayList items = new ArrayList();
	
	public final void discardLast() {
		int itemIndex = items.size() - 1;
		// Returns early when lastIndex is negative, leaving items untouched.
		if (0 > itemIndex) {
			return;
		}
		ItemActions.release(this.items.get(itemIndex));
		throw null;
	}
}
