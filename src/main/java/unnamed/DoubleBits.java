/*
 * Wraps a double together with its raw IEEE 754 bit pattern. It reads the 11-bit exponent, builds
 * exact powers of two directly from bits, and prints the sign, exponent and mantissa fields.
 */
package unnamed;

public class DoubleBits {
    public double value;
    public long bits;

    public DoubleBits(double value) {
        this.value = value;
        this.bits = Double.doubleToLongBits(value);
    }

    public static int exponentOf(double value) {
        return (new DoubleBits(value)).unbiasedExponent();
    }

    public static double powerOfTwo(int index) {
        // These limits keep the biased exponent within 1..2046, so the result is a normal number
        // and never zero, subnormal or infinite.
        if (index > 1023 || index < -1022) {
            throw new IllegalArgumentException("Exponent out of bounds");
        } else {
            long biasedExp = (long)(index + 1023);
            // The mantissa bits stay zero, so index 3 puts 1026 in the exponent field and decodes
            // to 8.0.
            long twoToi = biasedExp << 52;
            return Double.longBitsToDouble(twoToi);
        }
    }

    public int biasedExponent() {
        // The shift drops the 52 mantissa bits and the mask removes the sign bit, so 8.0 yields
        // 1026 and 0.0 yields 0.
        return (int)(this.bits >> 52) & 2047;
    }

    public int unbiasedExponent() {
        return this.biasedExponent() - 1023;
    }

    // Sign bit, exponent bits (with unbiased value) and mantissa bits, followed by the value itself
    public String toString() {
        // Long.toBinaryString omits leading zeros, so padding and then keeping the last 64
        // characters puts every bit at the fixed field offsets.
        String numStr = "0000000000000000000000000000000000000000000000000000000000000000" + Long.toBinaryString(this.bits);
        String binStr = numStr.substring(numStr.length() - 64);
        String expStr = binStr.substring(1, 12);
        return binStr.substring(0, 1) + "  " + expStr + "(" + this.unbiasedExponent() + ") " + binStr.substring(12) + " [ " + this.value + " ]";
    }
}
