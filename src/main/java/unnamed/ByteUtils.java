package unnamed;

public abstract class ByteUtils {

    // Combines two bytes, least significant first.
    public static int bytesToShort(byte lowByte, byte highByte) {
        // Masks stop sign extension. For example, 0x34 and 0x12 give 0x1234, and the result is
        // always 0 to 65535.
        return lowByte & 0xFF | highByte << 8 & 0xFF00;
    }

    // Combines four bytes, least significant first.
    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
        // A top byte of 0x80 or more makes the result negative.
        return b1 & 0xFF | b2 << 8 & 0xFF00 | b3 << 16 & 0xFF0000 | b4 << 24 & 0xFF000000;
    }

}
