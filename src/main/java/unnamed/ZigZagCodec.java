package unnamed;

public abstract class ZigZagCodec {

    /**
     * Decodes a zigzag-encoded integer.
     */
    public static int zigZagDecode(int input) {
        // Example: 0→0, 1→−1, 2→1, 3→−2. Relies on the logical (unsigned) shift.
        return -(input & 1) ^ (input >>> 1);
    }

}
