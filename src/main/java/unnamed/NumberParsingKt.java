/*
 * Parses strings into Integer or Long in radix 10 or a given radix, returning null rather than
 * throwing for empty input, a lone or unknown sign, a non-digit character or an out-of-range
 * value. Digits are accumulated as negative numbers so the minimum value, whose magnitude exceeds
 * the maximum, still fits.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

public abstract class NumberParsingKt {

    public static Integer parseIntOrNull(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        return parseIntOrNullRadix(str, 10);
    }

    public static final Integer parseIntOrNullRadix(String str, int radix) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        CharsKt.checkRadix(radix);
        int length = str.length();
        if (length != 0) {
            int charAt = str.charAt(0);
            int start = 0;
            // The bound is -Integer.MAX_VALUE for positive input and becomes Integer.MIN_VALUE
            // after a '-' (45); a leading '+' (43) keeps it.
            int limit = -2147483647;
            int firstCompare = Intrinsics.compare(charAt, 48);
            int negative = 0;
            // A first character below '0' must be a sign followed by at least one more character,
            // so "-" alone or "*5" gives null.
            if (firstCompare < 0) {
                if (length != 1) {
                    start = 1;
                    if (charAt == 45) {
                        limit = Integer.MIN_VALUE;
                        negative = 1;
                    } else if (charAt == 43) {
                        negative = 0;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            int result = 0;
            // Integer.MIN_VALUE / 36 is -59652323, a pre-check valid for the largest radix; the
            // first time result drops below it the exact limit / radix replaces it, and a later
            // drop returns null.
            int limitForMaxRadix = -59652323;
            for (int index = start; index < length; index++) {
                int digit = CharsKt.digitOf(str.charAt(index), radix);
                if (digit < 0) {
                    return null;
                }
                if (result < limitForMaxRadix) {
                    if (limitForMaxRadix != -59652323) {
                        return null;
                    }
                    limitForMaxRadix = limit / radix;
                    if (result < limitForMaxRadix) {
                        return null;
                    }
                }
                int scaled = result * radix;
                // scaled minus digit below limit means overflow, e.g. "2147483648": result
                // -214748364 scales to -2147483640, which is below -2147483647 + 8, so null is
                // returned.
                if (scaled < limit + digit) {
                    return null;
                }
                result = scaled - digit;
            }
            // Negative input keeps the accumulated value; positive input is negated.
            return negative != 0 ? Integer.valueOf(result) : Integer.valueOf(-result);
        }
        return null;
    }

    public static Long parseLongOrNull(String s) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        return parseLongOrNullRadix(s, 10);
    }

    /**
     * Same algorithm for long: start defaults past the sign and is reset to 0 when the first
     * character is a digit, and -256204778801521550 is Long.MIN_VALUE / 36.
     */
    public static final Long parseLongOrNullRadix(String str, int radix) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        CharsKt.checkRadix(radix);
        int length = str.length();
        if (length != 0) {
            int charAt = str.charAt(0);
            int start = 1;
            long limit = -9223372036854775807L;
            int firstCompare = Intrinsics.compare(charAt, 48);
            int negative = 0;
            if (firstCompare < 0) {
                if (length != 1) {
                    if (charAt == 45) {
                        limit = Long.MIN_VALUE;
                        negative = 1;
                    } else if (charAt == 43) {
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                negative = 0;
                start = 0;
            }
            long result = 0;
            long limitForMaxRadix = -256204778801521550L;
            while (start < length) {
                int digit = CharsKt.digitOf(str.charAt(start), radix);
                if (digit < 0) {
                    return null;
                }
                if (result < limitForMaxRadix) {
                    if (limitForMaxRadix != -256204778801521550L) {
                        return null;
                    }
                    limitForMaxRadix = limit / radix;
                    if (result < limitForMaxRadix) {
                        return null;
                    }
                }
                long scaled = result * radix;
                long digitValue = digit;
                if (scaled < limit + digitValue) {
                    return null;
                }
                result = scaled - digitValue;
                start++;
            }
            return negative != 0 ? Long.valueOf(result) : Long.valueOf(-result);
        }
        return null;
    }
}
