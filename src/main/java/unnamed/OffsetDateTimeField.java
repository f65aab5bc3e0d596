/*
 * Joda-Time field that reports the wrapped field's value shifted by a fixed nonzero offset. get
 * adds the offset, set subtracts it before delegating, and add checks the shifted result against
 * the range. Rounding, remainder and leap queries pass straight to the wrapped field, since
 * shifting the value does not move instants.
 */
package unnamed;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.field.FieldUtils;

public class OffsetDateTimeField extends DelegatedDateTimeField {

    public final int offset;
    public final int minValue;
    public final int maxValue;

    public OffsetDateTimeField(DateTimeField field, int offset) {
        // The widest bounds make the range exactly the wrapped field's range plus the offset.
        this(field, (field == null ? null : field.getType()), offset, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public OffsetDateTimeField(DateTimeField field, DateTimeFieldType type, int offset){
        this(field, type, offset, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public OffsetDateTimeField(DateTimeField field, DateTimeFieldType fieldType, int offset, int minValue, int maxValue){

        super(field, fieldType);

        if (offset == 0){
            throw new IllegalArgumentException("The offset cannot be zero");
        }
        this.offset = offset;

        // Bounds are clamped to the wrapped range shifted by the offset: with a wrapped range of 0
        // to 59 and offset 1, the defaults become 1 to 60, while a requested minimum of 5 is kept.
        if (minValue < field.getMinimumValue()+offset){
            this.minValue = field.getMinimumValue()+offset;
        }else{
            this.minValue = minValue;
        }

        if (maxValue > field.getMaximumValue() + offset){
            this.maxValue = field.getMaximumValue() + offset;
        }else{
            this.maxValue = maxValue;
        }
    }

    @Override
    public boolean isLeap(long instant){
        return getWrappedField().isLeap(instant);
    }

    @Override
    public long roundFloor(long instant){
        return getWrappedField().roundFloor(instant);
    }

    @Override
    public long roundCeiling(long instant){
        return getWrappedField().roundCeiling(instant);
    }

    @Override
    public long roundHalfFloor(long instant){
        return getWrappedField().roundHalfFloor(instant);
    }

    @Override
    public long roundHalfCeiling(long instant){
        return getWrappedField().roundHalfCeiling(instant);
    }

    @Override
    public long roundHalfEven(long instant){
        return getWrappedField().roundHalfEven(instant);

    }
    @Override
    public long remainder(long instant){
        return getWrappedField().remainder(instant);
    }

    @Override
    public long set(long millis, int value){
        // Checks against the shifted range, then removes the offset: setting 60 with offset 1
        // stores 59 in the wrapped field.
        FieldUtils.verifyValueBounds(this, value, minValue, maxValue);
        return getWrappedField().set(millis, value - offset);
    }

    @Override
    public long add(long instant, int value){
        // The wrapped add runs first; the shifted result is then checked, and an out-of-range
        // value throws instead of being returned.
        instant = super.add(instant, value);
        FieldUtils.verifyValueBounds(this, get(instant), minValue, maxValue);
        return instant;
    }

    @Override
    public long add(long instant, long duration){
        instant = super.add(instant, duration);
        FieldUtils.verifyValueBounds(this, get(instant), minValue, maxValue);
        return instant;
    }


    @Override
    public int get(long instant){
        // super.get reads the unshifted wrapped value, so the offset is added exactly once.
        return super.get(instant) + offset;
    }

    @Override
    public DurationField getLeapDurationField(){
        return getWrappedField().getLeapDurationField();
    }

    @Override
    public int getMaximumValue(){
        return maxValue;
    }

    @Override
    public int getMinimumValue(){
        return minValue;
    }

}
