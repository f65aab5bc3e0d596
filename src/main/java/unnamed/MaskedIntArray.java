/*
 * Stores up to ten int settings by index, with a bitmask recording which slots have been assigned
 * so that readers can fall back to defaults and merges copy only assigned slots.
 */
package unnamed;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MaskedIntArray {
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    // Bit i of the mask is set once values[i] has been assigned.
    public int mask;
    public final int[] values = new int[10];

    /**
     * Ignores the mask, so an unassigned slot reads as 0.
     */
    public final int getValue(int index) {
        return values[index];
    }

    /**
     * Each typed getter checks its own bit and returns a fixed fallback when it is unset: -1 here,
     * 65535 for slot 7, Integer.MAX_VALUE for slot 4 and the caller's value for slot 5.
     */
    public final int getSecondValue() {
        return (mask & 2) != 0 ? values[1] : -1;
    }

    public final int getEighthValue() {
        return (mask & 128) != 0 ? values[7] : 65535;
    }

    public final int getFifthValue() {
        return (mask & 16) != 0 ? values[4] : Integer.MAX_VALUE;
    }

    public final int getSixthValue(int i) {
        return (mask & 32) != 0 ? values[5] : i;
    }

    public final boolean hasValue(int i) {
        return (mask & (1 << i)) != 0;
    }

    public final void mergeFrom(MaskedIntArray maskedIntArray) {
        Intrinsics.checkNotNullParameter(maskedIntArray, "other");
        for (int i = 0; i < 10; i++) {
            if (maskedIntArray.hasValue(i)) {
                setValue(i, maskedIntArray.getValue(i));
            }
        }
    }

    /**
     * Indices outside 0..9 are dropped without error; returning this allows chained calls.
     */
    public final MaskedIntArray setValue(int i, int i2) {
        if (i >= 0 && i < values.length) {
            mask = (1 << i) | mask;
            values[i] = i2;
        }
        return this;
    }

    public final int countValues() {
        return Integer.bitCount(mask);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker constructorMarker4) {
            this();
        }

        public Companion() {
        }
    }
}
