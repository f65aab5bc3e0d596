package unnamed;

import java.io.Serializable;

/**
 * A fixed point in time held as a millisecond value.
 */
public final class pg3 extends l2
    implements sf5, Serializable
{

    /** Instant at zero milliseconds. */
    public static final pg3 ZERO = new pg3(0);

    /** The millisecond value. */
    public final long millis;

    public pg3(long millis) {
        super();
        this.millis = millis;
    }

    /**
     * Already an instance of this type, so it returns itself.
     */
    @Override
    public pg3 G0() {
        return this;
    }

    @Override
    public long i() {
        return millis;
    }


    /**
     * Same result for every instance; it does not depend on millis.
     */
    @Override
    public di1 m() {
        return md3.g0();
    }
}
