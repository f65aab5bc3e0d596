/*
 * Hashes ints, longs and objects into 32-bit values by passing them through xor-shift-multiply
 * mixers, optionally after xoring in a seed or a second int; a null object hashes to 0.
 */
package unnamed;

public abstract class Murmur3Hash {
    public static int hashInt(int v) {
        return fmix32(v);
    }

    public static int hashIntPair(int v1, int v2) {
        // The xor makes the pair symmetric, so (a, b) and (b, a) collide, and equal values give
        // fmix32(0), which is 0.
        return fmix32(v1 ^ v2);
    }

    public static int hashLong(long v) {
        return (int) fmix64(v);
    }

    public static int hashLongWithSeed(long value, int seed) {
        // The int seed is sign-extended to long before the xor, and only the low 32 bits of the
        // mix are kept.
        return (int) fmix64(value ^ seed);
    }

    public static int hashObject(Object obj) {
        if (obj == null) {
            return 0;
        }
        return fmix32(obj.hashCode());
    }

    public static int hashObjectWithSeed(Object obj, int seed) {
        if (obj == null) {
            return 0;
        }
        return fmix32(obj.hashCode() ^ seed);
    }

    public static int fmix32(int h) {
        int h2 = (h ^ (h >>> 16)) * (-2048144789);
        int h3 = (h2 ^ (h2 >>> 13)) * (-1028477387);
        return h3 ^ (h3 >>> 16);
    }

    public static long fmix64(long h) {
        long h2 = (h ^ (h >>> 32)) * 5536775847593249645L;
        long h3 = (h2 ^ (h2 >>> 29)) * (-282946459933713943L);
        return h3 ^ (h3 >>> 32);
    }
}
