/*
 * Growable array of object slots. A read past the end returns null, while a write past the end
 * copies the slots into a new AtomicReferenceArray of at least double the size and publishes it
 * through the volatile field.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SlotArray {

    private volatile AtomicReferenceArray<Object> array;

    public SlotArray(int size) {
        array = new AtomicReferenceArray<>(size);
    }

    public final int capacity() {
        return array.length();
    }

    public final Object getSlot(int slot) {
        AtomicReferenceArray<Object> current = array;
        return slot < current.length() ? current.get(slot) : null;
    }

    public final void setSlot(int slot, Object value) {
        AtomicReferenceArray<Object> oldArray = array;
        int oldCapacity = oldArray.length();
        if (slot < oldCapacity) {
            oldArray.set(slot, value);
        } else {
            // From capacity 4, slot 9 gives max(10, 8) = 10; from capacity 0, slot 0 gives max(1,
            // 0) = 1.
            int newCapacity = Math.max(slot + 1, oldCapacity * 2);
            AtomicReferenceArray<Object> newArray = new AtomicReferenceArray<>(newCapacity);
            for (int i = 0; i < oldCapacity; i++) newArray.set(i, oldArray.get(i));
            newArray.set(slot, value);
            array = newArray;
        }
    }
}
