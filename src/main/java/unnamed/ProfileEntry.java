package unnamed;

import java.util.ArrayList;

/**
 * Base of a FIT field: the values decoded for it (Numbers or Strings, as read from the file) and
 * the scale and offset that turn a raw number into its value.
 */
public abstract class ProfileEntry {
    public ArrayList values;

    public ProfileEntry() {
        this.values = new ArrayList();
    }

    /**
     * Copies the values of other; a null other leaves the list for the subclass to set.
     */
    public ProfileEntry(ProfileEntry other) {
        if (other != null) {
            this.values = new ArrayList(other.values);
        }
    }

    public abstract SubField getAttribute(int index);

    public abstract SubField getAttribute(String name);

    public abstract int getPrecision();

    public abstract String getName();

    public abstract String getUnit();

    public abstract double getOffset();

    public abstract double getScale();

    public int getNumValues() {
        return values.size();
    }

    public void addValue(Object value) {
        values.add(value);
    }

    /**
     * The raw value at index: a Number or a String, null when the field holds no such value.
     */
    public Object getRawValue(int index) {
        if (index < 0 || index >= values.size()) return null;
        return values.get(index);
    }

    public Long getLong(int index, int subFieldIndex) {
        Object v = getRawValue(index);
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    /**
     * The value at index with the field's scale and offset applied.
     */
    public Double getDouble(int index) {
        Object v = getRawValue(index);
        if (!(v instanceof Number)) return null;
        return ((Number) v).doubleValue() / getScale() - getOffset();
    }

    public String getString(int index) {
        Object v = getRawValue(index);
        return v == null ? null : v.toString();
    }
}
