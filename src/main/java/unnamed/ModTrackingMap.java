/*
 * Wraps a Map and sets a modified flag when a change goes through the wrapper, while reads pass
 * straight to the wrapped map. The key, entry and value views it returns wrap the wrapped map's
 * own views, so clear on a view and removal through a view or its iterator also set the flag on
 * the outer map through markDirty. Nothing in the class sets the flag back to false; isModified
 * only reports it.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ModTrackingMap implements Map, Serializable {

    public final Map delegate;
    /**
     * Starts false and is only ever set to true by the code here; the field is public, so a reset
     * has to come from outside the class.
     */
    public boolean modified = false;

    public ModTrackingMap(Map delegate) {
        this.delegate = delegate;
    }

    /**
     * Static helper through which the inner view classes reach the outer map's setModified.
     */
    public static void markDirty(ModTrackingMap that) {
        that.setModified();
    }

    public boolean isModified() {
        return modified;
    }

    public final void setModified() {
        modified = true;
    }

    @Override
    public void clear() {
        // Sets the flag even when the map was already empty.
        delegate.clear();
        setModified();
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    @Override
    public Set entrySet() {
        // Each call wraps a fresh view of the delegate's entries, so iterator removal on the
        // returned set sets the outer flag.
        return new TrackedSet(delegate.entrySet());
    }

    @Override
    public boolean equals(Object o) {
        return delegate.equals(o);
    }

    @Override
    public Object get(Object key) {
        return delegate.get(key);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public Set keySet() {
        return new TrackedSet(delegate.keySet());
    }

    @Override
    public Object put(Object k, Object v) {
        // Checked before the put because afterwards the key is always present.
        boolean had = delegate.containsKey(k);
        Object old = delegate.put(k, v);
        // The old value is compared by reference. Putting the same instance again leaves the flag
        // unset, while putting an equal but distinct object sets it. A new key always sets it.
        if (old != v || !had) setModified();
        return old;
    }

    @Override
    public void putAll(Map m) {
        delegate.putAll(m);
        // A non-empty argument sets the flag even if every value it holds was already mapped; an
        // empty one leaves the flag as it was.
        if (!m.isEmpty()) setModified();
    }

    @Override
    public Object remove(Object key) {
        Object old = delegate.remove(key);
        // The flag is set only when the removed value is non-null, so removing a missing key or a
        // key mapped to null leaves it unset.
        if (old != null) setModified();
        return old;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Collection values() {
        return new TrackedValues(delegate.values());
    }

    public class TrackedIterator implements Iterator {
        public Iterator delegate;

        public TrackedIterator(Iterator delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public Object next() {
            return delegate.next();
        }

        @Override
        public void remove() {
            delegate.remove();
            // Marked only after the delegate's remove returns; if remove throws, for example when
            // next was never called, the flag stays as it was.
            markDirty(ModTrackingMap.this);
        }
    }

    public class TrackedValues extends AbstractCollection {
        public Collection delegate;

        public TrackedValues(Collection delegate) {
            this.delegate = delegate;
        }

        @Override
        public void clear() {
            // Clearing the values view clears the whole map and sets the flag unconditionally.
            ModTrackingMap.this.clear();
        }

        @Override
        public boolean contains(Object value) {
            return ModTrackingMap.this.containsValue(value);
        }

        @Override
        public Iterator iterator() {
            return new TrackedIterator(delegate.iterator());
        }

        @Override
        public int size() {
            return ModTrackingMap.this.size();
        }
    }

    /**
     * Set view over keys or entries; add is inherited from AbstractSet and throws
     * UnsupportedOperationException.
     */
    public class TrackedSet extends AbstractSet {

        public Set delegate;

        public TrackedSet(Set delegate) {
            this.delegate = delegate;
        }

        @Override
        public void clear() {
            ModTrackingMap.this.clear();
        }

        @Override
        public boolean contains(Object key) {
            return delegate.contains(key);
        }

        @Override
        public Iterator iterator() {
            return new TrackedIterator(
                    delegate.iterator()
            );
        }

        @Override
        public boolean remove(Object key) {
            boolean old = delegate.remove(key);
            // Only a removal that actually changed the delegate set sets the flag.
            if (old) markDirty(ModTrackingMap.this);
            return old;
        }

        @Override
        public int size() {
            return ModTrackingMap.this.size();
        }
    }
}
