package unnamed;

/**
 * Checks a Zephyr HxM data packet: STX, message id, payload length n, n payload bytes, CRC, ETX.
 * The CRC is the 8-bit CRC (polynomial 0x8C, reflected, initial value 0) of the payload bytes.
 */
public final class VersionChecksum {

    public static boolean isValid(byte[] packet) {
        if (packet.length < 5) return false;
        int len = packet[2] & 0xff;
        if (len + 5 > packet.length) return false;
        int crc = 0;
        for (int i = 3; i < 3 + len; i++) {
            crc ^= packet[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc == (packet[3 + len] & 0xff);
    }
}
