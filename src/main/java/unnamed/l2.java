package unnamed;

/**
 * Base instant ordered by the millis from i(). Equality also requires equal m() values.
 */
public abstract class l2 implements sf5 {

    public boolean e(long timeInstant) {
        return i() < timeInstant;
    }

    @Override
    public boolean D0(sf5 instant) {
        return e(ht1.g(instant));
    }

    public int b(sf5 other) {
        if (this == other) {
            return 0;
        }
        long otherMillis = other.i();
        long thisMillis = this.i();
        // Compares values rather than subtracting, so large millis can't overflow. A 0 result here
        // does not imply equals, which also checks m().
        return (thisMillis == otherMillis ? 0 : (thisMillis < otherMillis ? -1 : 1));
    }

    @Override
    public int compareTo(Object instant) {
        return b((sf5) instant);
    }

    @Override
    public pg3 G0() {
        return new pg3(i());
    }

    @Override
    public boolean equals(Object instant) {
        if (this == instant) {
            return true;
        }
        if (instant instanceof sf5 == false) {
            return false;
        }
        sf5 other = (sf5) instant;
        return i() == other.i() &&
                le2.a(m(), other.m());
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit millis into an int and adds m()'s hash, matching the fields equals
        // uses.
        return (int) (i() ^ (i() >>> 32)) + m().hashCode();
    }

    public ts1 v() {
        return new ts1(i(), c());
    }

    public vk4 h() {
        return new vk4(i(), c());
    }

    public it1 c() {
        return m().q();
    }

    @Override
    public String toString() {
        return nd3.b().f(this);
    }
}
