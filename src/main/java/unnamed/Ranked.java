/*
 * A base for operations that carry a rank and a transform. Ordering compares the op sequence
 * numbers of the two ranks, and toString prints the simple class name with a hex identity.
 */
package unnamed;

import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.internal.AtomicOp;

public abstract class Ranked {
    public abstract AtomicOp getRank();

    public abstract Object transform(Object obj);

    /**
     * Returns false whenever either rank is null. Otherwise it is true only when this sequence is
     * strictly smaller, so equal sequences give false in both directions.
     */
    public final boolean isLessThan(Ranked ranked) {
        AtomicOp rank = getRank();
        if (rank == null) {
            return false;
        }
        AtomicOp rank2 = ranked.getRank();
        return rank2 != null && rank.getOpSequence() < rank2.getOpSequence();
    }

    @Override
    public String toString() {
        return DebugStringsKt.getClassSimpleName(this) + "@" + DebugStringsKt.getHexAddress(this);
    }
}
