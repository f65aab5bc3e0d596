/*
 * Offers UTF-8 and hex helpers over Okio types: a scanner that maps a code point index in UTF-8
 * bytes to a UTF-16 char offset, a hex digit parser with its lowercase digit table, and a bulk
 * copy of a ByteString into a Buffer. The two short public methods at the top only delegate to
 * utf8PrefixLengthAt and parseHexDigit. The only shared state is the digit array.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import okio.Buffer;
import okio.ByteString;

public abstract class HexUtf8 {
    /**
     * maxLength is passed on as the code point index, so the result counts the UTF-16 chars of at
     * most that many leading code points.
     */
    public static final int utf8PrefixLength(byte[] rawData, int maxLength) {
        return utf8PrefixLengthAt(rawData, maxLength);
    }

    public static final int hexCharValue(char c) {
        return parseHexDigit(c);
    }

    /**
     * Indexed by nibble value, e.g. 11 gives 'b'; getHexDigits returns this same array, so a write
     * through it is seen by every caller.
     */
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    // Returns the number of UTF-16 chars before the given code point index, or -1 on malformed input.
    public static final int utf8PrefixLengthAt(byte[] bytes, int codePointIndex) {
        // Each outer pass decodes one UTF-8 sequence, counting code points in codePointCount and
        // UTF-16 units in charCount. The index check comes before each validity check, so a bad
        // sequence sitting exactly at codePointIndex still returns the count rather than -1.
        // Reaching the end returns the total chars, so an index past the text is not an error.
        int length = bytes.length;
        int byteIndex = 0;
        int charCount = 0;
        int codePointCount = 0;
        while (byteIndex < length) {
            byte first = bytes[byteIndex];
            if (first >= 0) {
                int nextCount = codePointCount + 1;
                if (codePointCount == codePointIndex) {
                    return charCount;
                }
                // Control characters other than newline and carriage return reject the text; for a
                // byte only 0 to 31 and 127 can match, and a byte always adds one char.
                if (first != 10 && first != 13 && (first >= 0 && first <= 31 || 127 <= first && first <= 159) || first == 65533) {
                    return -1;
                }
                charCount += first < 65536 ? 1 : 2;
                byteIndex++;
                // consume the following single-byte code points directly
                while (true) {
                    // Example: bytes 61 62 with index 1: the outer step counts 'a' (charCount 1),
                    // then here codePointCount becomes 1, 'b' is read, and the match returns 1.
                    codePointCount = nextCount;
                    if (byteIndex >= length) {
                        break;
                    }
                    byte next = bytes[byteIndex];
                    if (next < 0) {
                        break;
                    }
                    byteIndex++;
                    nextCount = codePointCount + 1;
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    if (next != 10 && next != 13 && (next >= 0 && next <= 31 || 127 <= next && next <= 159) || next == 65533) {
                        return -1;
                    }
                    charCount += next < 65536 ? 1 : 2;
                }
                continue;
            }
            int nextCount;
            // An arithmetic shift of the sign-extended byte gives -2 exactly for lead bytes of the
            // form 110xxxxx, which start a two-byte sequence.
            if (first >> 5 == -2) {
                int lastIndex = byteIndex + 1;
                // A sequence cut off by the end of the array counts as malformed.
                if (length <= lastIndex) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte second = bytes[lastIndex];
                // A continuation byte must have the form 10xxxxxx.
                if ((second & 0xc0) != 128) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                // XOR with the constant strips the marker bits from both bytes; e.g. C3 A9 yields
                // 0xE9, which adds one UTF-16 char.
                int codePoint = second ^ 0xf80 ^ first << 6;
                // Values below 128 are overlong encodings of ASCII and are rejected.
                if (codePoint < 128) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                nextCount = codePointCount + 1;
                if (codePointCount == codePointIndex) {
                    return charCount;
                }
                if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && codePoint <= 31 || 127 <= codePoint && codePoint <= 159) || codePoint == 65533) {
                    return -1;
                }
                charCount += codePoint < 65536 ? 1 : 2;
                byteIndex += 2;
            } else if (first >> 4 == -2) {
                int lastIndex = byteIndex + 2;
                if (length <= lastIndex) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte second = bytes[byteIndex + 1];
                if ((second & 0xc0) != 128) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte third = bytes[lastIndex];
                if ((third & 0xc0) != 128) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                int codePoint = second << 6 ^ (0xfffe1f80 ^ third) ^ first << 12;
                // Below 2048 the form is overlong; 55296 to 57343 is the surrogate range, which
                // UTF-8 may not encode.
                if (codePoint < 2048) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                if (55296 <= codePoint && codePoint <= 57343) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                nextCount = codePointCount + 1;
                if (codePointCount == codePointIndex) {
                    return charCount;
                }
                if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && codePoint <= 31 || 127 <= codePoint && codePoint <= 159) || codePoint == 65533) {
                    return -1;
                }
                charCount += codePoint < 65536 ? 1 : 2;
                byteIndex += 3;
            } else {
                // Only 11110xxx can still begin a valid sequence, so stray continuation bytes and
                // other leads end here.
                if (first >> 3 != -2) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                int lastIndex = byteIndex + 3;
                if (length <= lastIndex) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte second = bytes[byteIndex + 1];
                if ((second & 0xc0) != 128) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte third = bytes[byteIndex + 2];
                if ((third & 0xc0) != 128) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte fourth = bytes[lastIndex];
                if ((fourth & 0xc0) != 128) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                int codePoint = fourth ^ 0x381f80 ^ third << 6 ^ second << 12 ^ first << 18;
                // Values past the Unicode maximum, surrogates and overlong forms below 65536 are
                // rejected, so every accepted four-byte code point adds two chars as a surrogate
                // pair.
                if (codePoint > 1114111) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                if (55296 <= codePoint && codePoint <= 57343) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                if (codePoint < 65536) {
                    if (codePointCount == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                nextCount = codePointCount + 1;
                if (codePointCount == codePointIndex) {
                    return charCount;
                }
                if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && codePoint <= 31 || 127 <= codePoint && codePoint <= 159) || codePoint == 65533) {
                    return -1;
                }
                charCount += codePoint < 65536 ? 1 : 2;
                byteIndex += 4;
            }
            // The code point count advances only after the sequence has been accepted.
            codePointCount = nextCount;
        }
        return charCount;
    }

    /**
     * Copies byteCount bytes, starting at offset, from a copy of the string's bytes into the sink.
     */
    public static final void write(ByteString byteString2, Buffer bufferSink, int offset, int byteCount) {
        // Fails fast on a null argument before any bytes are copied.
        Intrinsics.checkNotNullParameter(byteString2, "<this>");
        Intrinsics.checkNotNullParameter(bufferSink, "buffer");
        // An out-of-range offset or byteCount is left to Buffer.write to reject.
        bufferSink.write(byteString2.toByteArray(), offset, byteCount);
    }

    public static final int parseHexDigit(char c) {
        if ('0' <= c && c <= '9') {
            return c - '0';
        }
        if ('a' <= c && c <= 'f') {
            // 'W' is 10 below 'a', so 'a' maps to 10 and 'f' to 15; in the same way '7' is 10
            // below 'A'.
            return c - 'W';
        }
        if ('A' <= c && c <= 'F') {
            return c - '7';
        }
        // Any other char, including whitespace and signs, is rejected.
        throw new IllegalArgumentException("Unexpected hex digit: " + c);
    }

    public static final char[] getHexDigits() {
        return HEX_DIGITS;
    }
}
