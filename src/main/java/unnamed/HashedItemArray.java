/*
 * Caches a TagSet's tags with a precomputed hash, so tag lists can be compared and hashed cheaply.
 * updateIfChanged either accepts the previous array as equal or refills this one.
 */
package unnamed;

public class HashedItemArray {
    public Tag[] items;
    public int hash;

    public HashedItemArray() {
    }

    /**
     * Returns true and leaves this object unchanged when previousItems has the same length and
     * each tag is the same object or has equal name and value. A null previousItems or a different
     * length goes straight to rebuilding.
     */
    public boolean updateIfChanged(TagSet values, HashedItemArray previousItems) {
        int length = values.size();
        if (previousItems != null && length == previousItems.items.length) {
            boolean equal = true;
            for (int i = 0; i < length; i++) {
                final Tag value = values.get(i);
                final Tag other = previousItems.items[i];
                equal = (value == other) || (TextureLoader.equal(value.name, other.name) && TextureLoader.equal(value.value, other.value));
                if (!equal)
                    break;
            }
            if (equal)
                return true;
        }
        this.items = new Tag[length];
        int result = 7;
        for (int i = 0; i < length; i++) {
            Tag attribute = values.get(i);
            // The hash starts at 7 and folds in each tag. Tag hashes 1 and 2 give 7*31+1 = 218,
            // then 218*31+2 = 6760, and the final multiply gives 6760*31 = 209560.
            result = result * 31 + attribute.hashCode();
            this.items[i] = attribute;
        }
        this.hash = result * 31;
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (this == other)
            return true;

        HashedItemArray itemArray = (HashedItemArray) other;
        final int length = this.items.length;
        if (length != itemArray.items.length)
            return false;
        for (int i = 0; i < length; i++) {
            Tag item = this.items[i];
            Tag otherItem = itemArray.items[i];
            boolean equalContent = item == otherItem || (TextureLoader.equal(item.name, otherItem.name) && TextureLoader.equal(item.value, otherItem.value));
            if (!equalContent)
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    public HashedItemArray(HashedItemArray other) {
        // Shares the other object's items array rather than copying it.
        this.items = other.items;
        this.hash = other.hash;
    }
}
