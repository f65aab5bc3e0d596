/*
 * Counts the bytes the UTF-8 encoding of a substring needs, without encoding it.
 */
package unnamed;
import kotlin.jvm.internal.Intrinsics;

public abstract class Utf8Sizes {
    /**
     * Checks that 0 <= i <= i2 <= length, then walks the UTF-16 chars. A char below 0x80 costs 1
     * byte, below 0x800 costs 2, and outside the surrogate range costs 3. A high surrogate
     * followed by a low surrogate costs 4 bytes for two chars. A surrogate without a valid partner
     * costs 1, and only that char is consumed. For example, "a", "é", "€" and one supplementary
     * character give 1+2+3+4 = 10.
     */
    public static final long utf8Size(String str, int i, int i2) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        if (!(i >= 0)) {
            throw new IllegalArgumentException(Intrinsics.stringPlus("beginIndex < 0: ", Integer.valueOf(i)).toString());
        } else if (!(i2 >= i)) {
            throw new IllegalArgumentException(("endIndex < beginIndex: " + i2 + " < " + i).toString());
        } else if (i2 <= str.length()) {
            long j = 0;
            while (i < i2) {
                char charAt = str.charAt(i);
                if (charAt < 128) {
                    j++;
                } else if (charAt < 2048) {
                    j += 2;
                } else if (55296 > charAt || charAt >= 57344) {
                    j += 3;
                } else {
                    int i3 = i + 1;
                    char charAt2 = i3 < i2 ? str.charAt(i3) : 0;
                    if (charAt > 56319 || 56320 > charAt2 || charAt2 >= 57344) {
                        j++;
                        i = i3;
                    } else {
                        j += 4;
                        i += 2;
                    }
                    continue;
                }
                i++;
            }
            return j;
        } else {
            throw new IllegalArgumentException(("endIndex > string.length: " + i2 + " > " + str.length()).toString());
        }
    }

    public static long utf8SizeWithDefaults(String str, int i, int i2, int i3, Object obj) {
        // Bit 1 of i3 sets the begin index to 0, and bit 2 sets the end index to the string
        // length; i3 = 3 measures the whole string.
        if ((i3 & 1) != 0) {
            i = 0;
        }
        if ((i3 & 2) != 0) {
            i2 = str.length();
        }
        return utf8Size(str, i, i2);
    }
}
