package unnamed;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * [ViewModelStore] class stores [ViewModelBase] instances by key.
 */
public
class ViewModelStore {

    /**
     * LinkedHashMap keeps insertion order, so clear() notifies in the order entries were added.
     */
    public final Map viewModels = new LinkedHashMap();

    /**
     * Clears internal storage and notifies [ViewModelBase.clear] on every item.
     */

    public final void clear() {
        // Every entry is notified before the map is emptied.
        Iterator iterator = this.viewModels.values().iterator();

        while (iterator.hasNext()) {
            ViewModelBase vm = (ViewModelBase) iterator.next();
            vm.clear();
        }

        this.viewModels.clear();
    }

    /**
     * Returns the [ViewModelBase] mapped to the given key [key]
     */

    public final ViewModelBase get(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return (ViewModelBase) this.viewModels.get(key);
    }

    public final Set keys() {
        // Returns a copy, so changing the set does not touch the store.
        Set keySet = new HashSet(this.viewModels.keySet());
        return keySet;
    }

    /**
     * Maps the given [ViewModelBase] [viewModel] with the given key [key].
     * If there is an existing [ViewModelBase] mapped to the given key, it is
     * notified through [ViewModelBase.onCleared].
     */

    public final void put(String key, ViewModelBase viewModel) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");
        // Only a replaced entry is notified. Putting the same instance again under its key still
        // calls onCleared on it.
        ViewModelBase oldViewModel = (ViewModelBase) this.viewModels.put(key, viewModel);
        if (oldViewModel != null) {
            oldViewModel.onCleared();
        }

    }
}
