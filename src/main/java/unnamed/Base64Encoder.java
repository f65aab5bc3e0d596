/*
 * Encodes a byte array as padded Base64 text with a caller-chosen 64-symbol alphabet; the standard
 * and URL-safe alphabets are built once in the static block. The default-argument helper picks the
 * standard alphabet and forwards to encode, which maps each full 3-byte group to four symbols and
 * then pads one or two trailing bytes with '='.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import okio.ByteString;

public abstract class Base64Encoder {
    public static final byte[] STANDARD_ALPHABET;

    /**
     * When bit 0 of i is set, no alphabet was given, so STANDARD_ALPHABET replaces alphaC.
     */
    public static String encode$default(byte[] bytes, byte[] alphaC, int i, Object o) {
        if ((i & 1) != 0) {
            alphaC = STANDARD_ALPHABET;
        }
        return encode(bytes, alphaC);
    }

    public static final String encode(byte[] $this$encode, byte[] map) {
        Intrinsics.checkNotNullParameter($this$encode, "<this>");
        Intrinsics.checkNotNullParameter(map, "map");
        // Output size rounds up to whole 4-symbol groups: 5 input bytes give (5 + 2) / 3 * 4 = 8.
        byte[] out = new byte[((($this$encode.length + 2) / 3) * 4)];
        // Full 3-byte groups end here; for 5 bytes loopLimit is 3 and two bytes are left over.
        int loopLimit = $this$encode.length - $this$encode.length % 3;
        int inByteIdx = 0;
        int outByteIdx = 0;
        while (inByteIdx < loopLimit) {
            byte b0 = $this$encode[inByteIdx];
            byte b1 = $this$encode[inByteIdx + 1];
            byte b2 = $this$encode[inByteIdx + 2];
            int inByteIdx2 = inByteIdx + 3;
            int outByteIdx2 = outByteIdx + 1;
            // The 24 bits of b0, b1 and b2 split into four 6-bit indexes; & 255 removes sign
            // extension before shifting.
            out[outByteIdx] = map[(b0 & 255) >> 2];
            int outByteIdx3 = outByteIdx2 + 1;
            out[outByteIdx2] = map[((b0 & 3) << 4) | ((b1 & 255) >> 4)];
            int outByteIdx4 = outByteIdx3 + 1;
            out[outByteIdx3] = map[((b1 & 15) << 2) | ((b2 & 255) >> 6)];
            outByteIdx = outByteIdx4 + 1;
            out[outByteIdx4] = map[b2 & 63];
            inByteIdx = inByteIdx2;
        }
        int inByteIdx22 = $this$encode.length - loopLimit;
        if (inByteIdx22 == 1) {
            byte b02 = $this$encode[inByteIdx];
            int outByteIdx5 = outByteIdx + 1;
            out[outByteIdx] = map[(b02 & 255) >> 2];
            int outByteIdx6 = outByteIdx5 + 1;
            out[outByteIdx5] = map[(b02 & 3) << 4];
            outByteIdx = outByteIdx6 + 1;
            // One leftover byte gives two symbols and two pads, where 61 is ASCII '='.
            out[outByteIdx6] = 61;
            out[outByteIdx] = 61;
        } else if (inByteIdx22 == 2) {
            // Two leftover bytes give three symbols and one pad.
            byte b03 = $this$encode[inByteIdx];
            byte b12 = $this$encode[inByteIdx + 1];
            int outByteIdx7 = outByteIdx + 1;
            out[outByteIdx] = map[(b03 & 255) >> 2];
            int outByteIdx8 = outByteIdx7 + 1;
            out[outByteIdx7] = map[((b03 & 3) << 4) | ((b12 & 255) >> 4)];
            out[outByteIdx8] = map[(b12 & 15) << 2];
            out[outByteIdx8 + 1] = 61;
        }
        return StringBytesKt.decodeBytes(out);
    }

    static {
        byte[] bArr;
        bArr = ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").toByteArray();
        STANDARD_ALPHABET = bArr;
        byte[] bArr2;
        bArr2 = ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_").toByteArray();
        URL_SAFE_ALPHABET = bArr2;
    }

    public static final byte[] URL_SAFE_ALPHABET;
}
