/*
 * Decodes a slice of a byte array as UTF-8 into a String, writing U+FFFD for each malformed,
 * truncated or surrogate sequence. Sequences that start with lead bytes for 2 to 6 bytes are
 * recognised; any code point above U+10FFFF becomes U+FFFD, and a code point from U+10000 upward
 * becomes a UTF-16 surrogate pair.
 */
package unnamed;

public class Utf8Decoder {

    private char[] charBuffer;
    private int charCount = 0;

    public String decodeUtf8(byte[] bb, int start, int length) {

        // OR-ing start and length catches either one being negative; comparing with bb.length -
        // start avoids overflow in start + length.
        if ((start | length) < 0 || length > bb.length - start)
            throw new IllegalArgumentException("Brrr " + bb.length + " " + start + " " + length);

        // length chars always suffice: each byte yields at most one char, and a 4-byte sequence
        // yields two.
        if (charCount < length || charBuffer == null) {
            charBuffer = new char[length];
        }

        char[] cc = charBuffer;

        int end = start + length;
        int ci = 0;
        int cp;
        int b;
        while (start < end) {
            b = bb[start++];
            // Bytes are sign-extended to int, so the ASCII test and the mask below operate on the
            // low 8 bits.
            if ((b & 0x80) == 0) {
                // Single byte
                cp = (b & 0xff);
                cc[ci++] = (char) cp;
                continue;
            }

            // Multi byte
            if ((b & 0xe0) == 0xc0      // 110x xxxx
                    || ((b & 0xf0) == 0xe0    // 1110 xxxx
                    || (b & 0xf8) == 0xf0    // 1111 0xxx
                    || (b & 0xfc) == 0xf8    // 1111 10xx
                    || (b & 0xfe) == 0xfc)) { // 1111 110x
                // n is the number of continuation bytes
                int n;
                if ((b & 0xff) >= 0xf0) {
                    n = ((b & 0xff) >= 0xf8) ? (((b & 0xff) >= 0xfc) ? 5 : 4) : 3;
                } else {
                    n = ((b & 0xff) >= 0xe0) ? 2 : 1;
                }
                // The mask keeps the lead byte's payload bits: 0x1f for n=1, 0x0f for n=2, 0x07
                // for n=3, down to 0x01 for n=5.
                cp = (b & (0x1f >> (n - 1)));
                // A sequence cut off by the end yields one U+FFFD, and any bytes left after it are
                // dropped.
                if (start + n > end) {
                    cc[ci++] = '\ufffd';
                    break;
                }
                boolean complete = true;
                for (int i = 0; i < n; i++) {
                    b = bb[start];
                    if ((b & 0xc0) != 0x80) {
                        // The offending byte is read again as the start of the next sequence
                        cc[ci++] = '\ufffd';
                        complete = false;
                        break;
                    }
                    start++;
                    // Example: E2 82 AC gives n=2 and cp=2, then 0x82, then 0x20AC.
                    cp = (cp << 6) | (b & 0x3f);
                }
                if (!complete) {
                    continue;
                }

                // Code points in the surrogate range D800 to DFFF cannot be encoded directly and
                // become U+FFFD.
                if (cp < 0xd800 || cp > 0xdfff) {
                } else {
                    cp = '\ufffd';
                }
                if (cp > 0x10ffff) {
                    cc[ci++] = '\ufffd';
                } else if (cp < 0x10000) {
                    cc[ci++] = (char) cp;
                } else {
                    // Example: F0 9F 98 80 decodes to 0x1F600, which becomes 0xF600 here and is
                    // written as D83D DE00.
                    cp -= 0x10000;
                    cc[ci++] = (char) (0xd800 | ((cp >> 10) & 0x3ff));
                    cc[ci++] = (char) (0xdc00 | (cp & 0x3ff));
                }
                continue;
            }

            // Invalid lead byte
            while (true) {
                // Stray continuation bytes and 0xFE or 0xFF each produce one U+FFFD, and decoding
                // resumes at the next byte.
                cc[ci++] = '\ufffd';
                break;
            }
        }
        return new String(cc, 0, ci);
    }
}
