package unnamed;

import java.util.LinkedHashSet;

/**
 * The set of disposables a DisposableContainer holds (each once).
 */
public class DisposableList {
    public final LinkedHashSet<Disposable> items = new LinkedHashSet<>();

    public boolean add(Disposable d) {
        return items.add(d);
    }

    public boolean remove(Disposable d) {
        return items.remove(d);
    }

    public Object[] values() {
        return items.toArray();
    }
}
