/*
 * Describes a sub-field of a decoded message: its name, type, range and unit, the conditions that
 * decide when it applies, and its handlers. matches tests a message against the conditions. Each
 * condition compares one field of the message with an expected long, and any one match is enough.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public class SubField {

    /**
     * This is an inner class, so each Condition belongs to a SubField.
     */
    public class Condition {
        public final int key;
        public final long value;

        public Condition(int key, long value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Matches only when the field exists and the long it reads equals value.
         */
        public boolean matches(MessageReader mr) {
            boolean matched = false;
            SensorProfile field = mr.getField(key);
            if (field != null) {
                Long l = field.getLong(0, 0xFFFF);
                if ((l != null) && (l.longValue() == value))
                    matched = true;

            }
            return matched;
        }

    }

    public final String name, unit;
    public final double minValue, maxValue;
    public final int typeId;
    /**
     * These are raw lists: conditions holds Condition objects and handlers holds FilterHandler
     * objects, so readers cast, as matches does.
     */
    public final ArrayList conditions;
    public final ArrayList handlers;

    public SubField(String name, int typeId, double minValue, double maxValue,
            String unit) {
        this.name = name;
        this.typeId = typeId;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.unit = unit;
        conditions = new ArrayList();
        handlers = new ArrayList();
    }

    public void addHandler(FilterHandler eh) {
        handlers.add(eh);
    }

    /**
     * Conditions are appended in order and duplicates are kept.
     */
    public void addCondition(int key, long value) {
        conditions.add(new Condition(key, value));
    }

    /**
     * Conditions are ORed together, so a filter with no conditions never matches.
     */
    public boolean matches(MessageReader mr) {
        boolean matched = false;

        for (Iterator e = conditions.iterator(); e.hasNext();) {
            Condition c = (Condition) e.next();
            if (c.matches(mr)) {
                matched = true;
                // Stops at the first matching condition, so the later ones are not tested.
                break;
            }
        }
        return matched;
    }

    public int getType() {
        return typeId;
    }

}
