/*
 * Picks the most specific converter for a target class and caches each pick by class.
 * lookupConverter probes an open-addressing table. On a miss it calls findConverter, which narrows
 * the candidates through copies made by withoutConverter. The result is one converter, null, or an
 * exception when several unrelated candidates remain. The result, null included, is stored in a
 * new bucket array that replaces the old one.
 */
package unnamed;

public class ConverterSet {

    public static class Entry {

        public final Class key;
        public final TypeProvider converter;

        public Entry(Class key, TypeProvider converter) {
            this.key = key;
            this.converter = converter;
        }
    }

    /**
     * Table length is a power of two, starting at 16. lookupConverter always leaves at least one
     * slot empty, so probing always stops.
     */
    public Entry[] buckets;
    public final TypeProvider[] converters;

    public ConverterSet(TypeProvider[] converters) {
        this.converters = converters;
        this.buckets = new Entry[16];
    }

    /**
     * Returns at once on a converter whose type equals the target. Example: with converters for
     * Object, Number and Integer and target Long, the first pass drops Integer, the second drops
     * Object as a supertype of Number, and Number is returned.
     */
    public static TypeProvider findConverter(ConverterSet converterSet, Class targetType) {
        TypeProvider[] currentSet = converterSet.converters;
        int size = currentSet.length;
        int index = size;
        // drop every converter whose type cannot handle the target type
        while (--index >= 0) {
            TypeProvider converter = currentSet[index];
            Class byteConstructorType = converter.getType();
            if (byteConstructorType == targetType) {
                return converter;
            }
            // A converter is kept when its type is non-null and accepts the target. With a null
            // target every non-null type is kept, but null is returned after the pass.
            if (byteConstructorType != null && (targetType == null || byteConstructorType.isAssignableFrom(targetType))) {
                continue;
            }
            // Removing at index shifts only later elements, so the descending loop can continue
            // from index - 1.
            converterSet = converterSet.withoutConverter(index, null);
            currentSet = converterSet.converters;
            size = currentSet.length;
        }
        if (targetType == null || size == 0) {
            return null;
        }
        if (size == 1) {
            return currentSet[0];
        }
        // drop converters whose type is a supertype of another remaining one
        int prevSize = size;
        int i = size;
        while (--i >= 0) {
            Class byteConstructorType = currentSet[i].getType();
            for (int j = prevSize; --j >= 0; ) {
                if (j == i) {
                    continue;
                }
                // isAssignableFrom is true for equal types too, so two converters of the same type
                // collapse to one.
                if (currentSet[j].getType().isAssignableFrom(byteConstructorType)) {
                    converterSet = converterSet.withoutConverter(j, null);
                    currentSet = converterSet.converters;
                    prevSize = currentSet.length;
                    // Indices shift after a removal, so the scan restarts from the end of the
                    // shortened set.
                    i = prevSize;
                    break;
                }
            }
        }
        if (prevSize == 1) {
            return currentSet[0];
        }
        StringBuilder business = new StringBuilder();
        business.append("Unable to find best converter for type \"").append(targetType.getName()).append("\" from remaining set: ");
        for (int j = 0; j < prevSize; ++j) {
            TypeProvider converter = currentSet[j];
            Class type = converter.getType();
            business.append(converter.getClass().getName()).append('[').append(type == null ? null : type.getName()).append("], ");
        }
        throw new IllegalStateException(business.toString());
    }

    /**
     * Returns a new set with a fresh empty cache and leaves this one unchanged. When
     * outRemovedElement is given, its first slot receives the removed converter.
     */
    public ConverterSet withoutConverter(int index, TypeProvider[] outRemovedElement) {
        TypeProvider[] currentSet = converters;
        int size = currentSet.length;
        if (index >= size) {
            throw new IndexOutOfBoundsException();
        }
        if (outRemovedElement != null) {
            outRemovedElement[0] = currentSet[index];
        }
        TypeProvider[] newSet = new TypeProvider[size - 1];
        int modified = 0;
        for (int i = 0; i < size; ++i) {
            if (i != index) newSet[modified++] = currentSet[i];
        }
        return new ConverterSet(newSet);
    }

    public TypeProvider lookupConverter(Class targetType) {
        Entry[] buckets2 = buckets;
        int indexMask = buckets2.length;
        int currentIndex = 0;
        boolean endSearch = false;

        // A null key has no hash, so its probing starts at slot 0.
        if (targetType == null) {
            endSearch = true;
        } else {
            // The mask works because the length is a power of two. For example, hash 0x2A with 16
            // slots starts at slot 10.
            currentIndex = targetType.hashCode() & (indexMask - 1);
        }

        // linear probing, wrapping around to the start of the table
        while (true) {
            if (endSearch) {
                endSearch = false;
                currentIndex = 0;
                continue;
            }
            Entry entry = buckets2[currentIndex];
            if (entry == null) {
                break;
            }
            if (entry.key == targetType) {
                return entry.converter;
            }

            ++currentIndex;
            if (currentIndex >= indexMask) {
                endSearch = true;
                continue;
            }
            endSearch = false;
        }
        // If findConverter throws, nothing is cached; a null result is cached like any other.
        TypeProvider converter = findConverter(this, targetType);
        Entry entry = new Entry(targetType, converter);

        // The live array is never written in place; a modified copy replaces it.
        Entry[] copy = buckets2.clone();
        copy[currentIndex] = entry;
        for (int i = 0; i < indexMask; ++i) {
            if (copy[i] == null) {
                buckets = copy;
                return converter;
            }
        }
        // table is full: rehash into one twice as large
        indexMask <<= 1;
        Entry oldEntry;
        Entry[] newBuckets = new Entry[indexMask];
        for (int i = 0; i < indexMask >> 1; ++i) {
            oldEntry = copy[i];
            Class key = oldEntry.key;
            int bucketIndex = 0;
            boolean endSearch2 = false;
            if (key == null) {
                endSearch2 = true;
            } else {
                bucketIndex = key.hashCode() & (indexMask - 1);
            }
            while (true) {
                if (endSearch2) {
                    endSearch2 = false;
                    bucketIndex = 0;
                    continue;
                }

                if (newBuckets[bucketIndex] == null) {
                    newBuckets[bucketIndex] = oldEntry;
                    break;
                }

                ++bucketIndex;
                if (bucketIndex >= indexMask) {
                    endSearch2 = true;
                    continue;
                }
                endSearch2 = false;
            }
        }
        buckets = newBuckets;
        return converter;
    }

    public int size() {
        return converters.length;
    }
}
