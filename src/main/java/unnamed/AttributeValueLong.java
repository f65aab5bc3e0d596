/*
 * Immutable value object holding one non-null Long. It counts as equal to any
 * AttributeValue.LongValue whose getLongValue is equal, whatever that object's concrete class.
 */
package unnamed;

public final class AttributeValueLong extends AttributeValue.LongValue {
    public final Long longValue;

    @Override
    public Long getLongValue() {
        return this.longValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof AttributeValue.LongValue) {
            return this.longValue.equals(((AttributeValue.LongValue) obj).getLongValue());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR with a fixed constant still gives equal hashes for equal longs, as equals requires.
        return this.longValue.hashCode() ^ 1000003;
    }

    @Override
    public String toString() {
        return "AttributeValueLong{longValue=" + this.longValue + "}";
    }

    public AttributeValueLong(Long l) {
        if (l == null) {
            throw new NullPointerException("Null longValue");
        }
        this.longValue = l;
    }
}
