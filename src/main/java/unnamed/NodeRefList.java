/*
 * Holds a way's node ids as a list that records whether it was changed after construction. Every
 * mutating override sets modified and then delegates to ArrayList. A caller can check isModified
 * to tell whether the way differs from how it was built.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * The node ids of a way; remembers whether the list was changed after it was built.
 */
public class NodeRefList extends ArrayList<Long> {
    public boolean modified;

    /**
     * Copying through the ArrayList constructor does not go through add, so a new list starts
     * unmodified.
     */
    public NodeRefList(List<Long> nodes) {
        super(nodes);
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public boolean add(Long id) {
        modified = true;
        return super.add(id);
    }

    @Override
    public void add(int index, Long id) {
        modified = true;
        super.add(index, id);
    }

    @Override
    public boolean addAll(Collection<? extends Long> c) {
        modified = true;
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Long> c) {
        modified = true;
        return super.addAll(index, c);
    }

    @Override
    public Long set(int index, Long id) {
        modified = true;
        return super.set(index, id);
    }

    @Override
    public Long remove(int index) {
        modified = true;
        return super.remove(index);
    }

    /**
     * The flag is set before the call, so it becomes true even when the id is absent and nothing
     * is removed; the bulk removals below behave the same way.
     */
    @Override
    public boolean remove(Object o) {
        modified = true;
        return super.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        modified = true;
        return super.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        modified = true;
        return super.retainAll(c);
    }

    @Override
    public boolean removeIf(Predicate<? super Long> filter) {
        modified = true;
        return super.removeIf(filter);
    }

    @Override
    public void clear() {
        modified = true;
        super.clear();
    }
}
