package unnamed;

public class OffsetDateTimeField extends qu1 {

    public final int offset;
    public final int minValue;
    public final int maxValue;

    public OffsetDateTimeField(xs1 field, int offset) {
        this(field, (field == null ? null : field.z()), offset, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public OffsetDateTimeField(xs1 field, ys1 type, int offset){
        this(field, type, offset, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Stored values are the wrapped field's values plus offset.
     */
    public OffsetDateTimeField(xs1 field, ys1 fieldType, int offset, int minValue, int maxValue){

        super(field, fieldType);

        // A zero offset is rejected.
        if (offset == 0){
            throw new IllegalArgumentException("The offset cannot be zero");
        }
        this.offset = offset;

        // The requested range is clamped to the wrapped range shifted by offset. With a field of
        // 0..59 and offset 1, the bounds become 1..60, so a requested max of 100 becomes 60.
        if (minValue < field.u()+offset){
            this.minValue = field.u()+offset;
        }else{
            this.minValue = minValue;
        }

        if (maxValue > field.t() + offset){
            this.maxValue = field.t() + offset;
        }else{
            this.maxValue = maxValue;
        }
    }

    @Override
    public boolean A(long instant){
        return U().A(instant);
    }

    @Override
    public long E(long instant){
        return U().E(instant);
    }

    @Override
    public long F(long instant){
        return U().F(instant);
    }

    @Override
    public long G(long instant){
        return U().G(instant);
    }

    @Override
    public long H(long instant){
        return U().H(instant);
    }

    @Override
    public long J(long instant){
        return U().J(instant);

    }
    @Override
    public long K(long instant){
        return U().K(instant);
    }

    @Override
    public long L(long millis, int value){
        // Checked in offset terms, then shifted back: setting 60 stores 59 in the wrapped field.
        EqualityUtils.checkBounds(this, value, minValue, maxValue);
        return super.L(millis, value - offset);
    }

    @Override
    public long a(long instant, int value){
        instant = super.a(instant, value);
        // The result is validated after the addition, so an out-of-range outcome throws.
        EqualityUtils.checkBounds(this, c(instant), minValue, maxValue);
        return instant;
    }

    @Override
    public long b(long instant, long duration){
        instant = super.b(instant, duration);
        EqualityUtils.checkBounds(this, c(instant), minValue, maxValue);
        return instant;
    }


    @Override
    public int c(long instant){
        return super.c(instant) + offset;
    }

    @Override
    public v22 q(){
        return U().q();
    }

    @Override
    public int t(){
        return maxValue;
    }

    @Override
    public int u(){
        return minValue;
    }

}
