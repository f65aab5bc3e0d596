package unnamed;

import java.util.Arrays;
import java.util.Collection;

/**
 * This class holds a list of Items
 */
public class TagSet {
    /**
     * Only the first count slots are live.
     */
    public Tag[] elements;
    public int count;

    public TagSet() {
        elements = new Tag[10];
    }

    public TagSet(int size) {
        elements = new Tag[size];
    }

    public void add(Tag item) {
        // if the size exceeds the capacity a new array is needed...
        if (count >= elements.length) {
            // Grows by 4 slots, not by doubling; for example, a full capacity of 10 becomes 14.
            // This also covers an initial capacity of 0.
            int newSize = count + 4;
            Tag[] newItemList = new Tag[newSize];
            System.arraycopy(elements, 0, newItemList, 0, count);
            elements = newItemList;
        }
        elements[count++] = item;
    }

    public Tag[] toArray() {
        // A copy of the live slots only. Changing it does not change the list.
        Tag[] extract = new Tag[count];
        System.arraycopy(elements, 0, extract, 0, count);
        return extract;
    }

    /**
     * Clears the list while keeping the references in the backing array.
     */
    public void clear() {
        count = 0;
    }

    public void clearAll() {
        // Nulls every slot, including those past count, so the array no longer holds any items.
        Arrays.fill(elements, null);
        count = 0;
    }

    /*
     * Checks whether this item, or one with the same name and value, is in the list.
     */
    public boolean contains(Tag item) {
        for (int i = 0; i < count; i++) {
            Tag tempItem = elements[i];
            // Matches by identity, or by equal name and value.
            if (tempItem == item || (TextureLoader.equal(tempItem.name, item.name)
                    && TextureLoader.equal(tempItem.value, item.value)))
                return true;
        }
        return false;
    }

    public boolean containsAny(Collection itemList) {
        // The raw collection is cast per element; a non-Tag element throws ClassCastException.
        for (Tag item : (Collection<Tag>) itemList) {
            if (contains(item))
                return true;
        }
        return false;
    }

    public boolean hasName(String name) {
        for (int i = 0; i < count; i++) {
            if (TextureLoader.equal(elements[i].name, name))
                return true;
        }
        return false;

    }

    public Tag get(int index) {
        // Indexes at or past count give null. Negative indexes throw
        // ArrayIndexOutOfBoundsException.
        return (index >= count) ? null : elements[index];
    }

    public Tag[] getItems() {
        // Returns the backing array itself, including the slots past count.
        return elements;
    }

    public String getValueByName(String name) {
        for (int i = 0; i < count; i++) {
            if (TextureLoader.equal(elements[i].name, name)) {
                return elements[i].value;
            }
        }
        return null;
    }

    public void setAll(Tag[] items) {
        // The existing array is reused when it is large enough. Slots past items.length keep their
        // old references.
        if (items.length > elements.length) {
            elements = new Tag[items.length];
        }
        System.arraycopy(items, 0, elements, 0, items.length);
        count = items.length;
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Items are joined with no separator.
            sb.append(elements[i]);
        }
        return sb.toString();
    }
}
