package unnamed;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * [ViewModelStore] class stores [ViewBase2] instances by key.
 */
public
class ViewModelStore {

    /**
     * LinkedHashMap keeps insertion order, so clear() notifies in the order entries were added.
     */
    public final Map viewModels = new LinkedHashMap();

    /**
     * Clears internal storage and notifies [ViewBase2.clear] on every item.
     */

    public final void clear() {
        // Every entry is notified before the map is emptied.
        Iterator iterator = this.viewModels.values().iterator();

        while (iterator.hasNext()) {
            ViewBase2 vm = (ViewBase2) iterator.next();
            vm.clear();
        }

        this.viewModels.clear();
    }

    /**
     * Returns the [ViewBase2] mapped to the given key [key]
     */

    public final ViewBase2 get(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return (ViewBase2) this.viewModels.get(key);
    }

    public final Set keys() {
        // Returns a copy, so changing the set does not touch the store.
        Set keySet = new HashSet(this.viewModels.keySet());
        return keySet;
    }

    /**
     * Maps the given [ViewBase2] [viewModel] with the given key [key].
     * If there is an existing [ViewBase2] mapped to the given key, it is
     * notified through [ViewBase2.onCleared].
     */

    public final void put(String key, ViewBase2 viewModel) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");
        // Only a replaced entry is notified. Putting the same instance again under its key still
        // calls onCleared on it.
        ViewBase2 oldViewModel = (ViewBase2) this.viewModels.put(key, viewModel);
        if (oldViewModel != null) {
            oldViewModel.onCleared();
        }

    }
}
