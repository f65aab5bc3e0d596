/*
 * Base for ReadablePartial implementations whose field types come from createField under the
 * current chronology, with comparison, equality and hashing built on values and types read by
 * index. Two partials only compare or match when their field types line up position by position.
 */
package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeFieldType;
import org.joda.time.ReadablePartial;
import org.joda.time.field.FieldUtils;

public abstract class AbstractPartial
        implements ReadablePartial {

    protected AbstractPartial() {
    }

    @Override
    public DateTimeFieldType getFieldType(int index) {
        return createField(index, getChronology()).getType();
    }

    /**
     * getFieldType reads the type from the field built here, so every type lookup creates a field
     * for the current chronology.
     */
    public abstract DateTimeField createField(int index, Chronology chrono);

    /**
     * The first index whose values differ decides, starting from index 0; for example, values (3,
     * 15) against (3, 20) give -1. A size or field-type mismatch throws ClassCastException instead
     * of returning an order, and types are compared by reference.
     */
    public int compareFields(ReadablePartial otherPartial) {
        if (this == otherPartial) {
            return 0;
        }
        if (this.size() != otherPartial.size()) {
            throw new ClassCastException("ReadablePartial objects must have matching field types");
        }
        for (int i = 0, isize = size(); i < isize; i++) {
            if (getFieldType(i) != otherPartial.getFieldType(i)) {
                throw new ClassCastException("ReadablePartial objects must have matching field types");
            }
        }
        for (int i = 0, isize = size(); i < isize; i++) {
            if (getValue(i) > otherPartial.getValue(i)) {
                return 1;
            } else if (getValue(i) < otherPartial.getValue(i)) {
                return -1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object partial) {
        if (this == partial) {
            return true;
        } else if (partial instanceof ReadablePartial == false) {
            return false;
        }
        ReadablePartial other = (ReadablePartial) partial;
        if (size() != other.size()) {
            return false;
        }

        for (int i = 0, isize = size(); i < isize; i++) {
            if (getValue(i) != other.getValue(i) ||
                    getFieldType(i) != other.getFieldType(i)) {
                return false;
            }
        }
        return FieldUtils.equals(getChronology(), other.getChronology());
    }

    @Override
    public int hashCode() {
        // Starts at 157 and multiplies by 23 before adding each value and each type hash, with int
        // overflow wrapping, then adds the chronology hash.
        int total = 157;
        for (int i = 0, isize = size(); i < isize; i++) {
            total = 23 * total + getValue(i);
            total = 23 * total + getFieldType(i).hashCode();
        }
        total += getChronology().hashCode();
        return total;
    }
}
