/*
 * Gives a date-time field property its text, value, range and identity from three abstract hooks:
 * getChronology supplies a DateTimeField, getMillis the instant, and getDateTimeFieldType a
 * Chronology. Each accessor asks these hooks again on every call, so results follow whatever the
 * subclass returns at that moment. Equality and hashing are both built from the same three parts:
 * the field value at the instant, the field's type and the chronology.
 */
package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeFieldType;
import org.joda.time.field.FieldUtils;

import java.io.Serializable;
import java.util.Locale;

public abstract class AbstractProperty implements Serializable {

    public abstract Chronology getDateTimeFieldType();

    public abstract DateTimeField getChronology();

    public abstract long getMillis();

    public String getAsShortText(Locale locale) {
        return this.getChronology().getAsShortText(this.getMillis(), locale);
    }

    public String getAsText(Locale locale) {
        return this.getChronology().getAsText(this.getMillis(), locale);
    }

    /**
     * Reads the field at the instant from getMillis, so two properties over the same field can
     * differ here when their instants differ.
     */
    public int getFieldValue() {
        DateTimeField fieldType = getChronology();
        return fieldType.get(this.getMillis());
    }

    /**
     * Taken from the field alone, without passing the instant.
     */
    public int getMinimumValue() {
        DateTimeField fieldType = getChronology();
        return fieldType.getMinimumValue();
    }

    public int getMaximumValue() {
        DateTimeField fieldType = getChronology();
        return fieldType.getMaximumValue();
    }

    public int getMaximumTextLength(Locale locale) {
        DateTimeField fieldType = getChronology();
        return fieldType.getMaximumTextLength(locale);
    }

    public DateTimeFieldType getDurationField() {
        return this.getChronology().getType();
    }

    public String getName() {
        return this.getChronology().getName();
    }

    /**
     * Example: a field value of 3 contributes 51, then the field type's hash and the chronology's
     * hash are added; these are the same three parts equals compares, so equal properties hash
     * alike.
     */
    @Override
    public int hashCode() {
        return getFieldValue() * 17 + getDurationField().hashCode()
                + getDateTimeFieldType().hashCode();
    }

    @Override
    public boolean equals(Object arg) {
        if(this == arg) {
            return true;
        } else if(!(arg instanceof AbstractProperty)) {
            return false;
        } else {
            AbstractProperty aProperty = (AbstractProperty)arg;

            // Chronologies go through FieldUtils.equals, which also counts two nulls as equal; the
            // field value and the field type must match directly.
            if ((this.getFieldValue() == aProperty.getFieldValue()) && this.getDurationField().equals(aProperty.getDurationField()) && FieldUtils.equals(this.getDateTimeFieldType(), aProperty.getDateTimeFieldType())) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public String toString() {
        return "Property[" + this.getName() + "]";
    }
}
