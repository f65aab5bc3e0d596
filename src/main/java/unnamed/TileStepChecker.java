/*
 * Rejects a level step that matches any byte packed into a mask chosen from the current and
 * requested tile counts.
 */
package unnamed;

public class TileStepChecker {
    public boolean isAllowedStep(int levelDelta, int currentTileCount, int requestedTileCount) {
        long expandedDirections = computeStepMask(currentTileCount, requestedTileCount);
        long directionMask = levelDelta;
        if (directionMask == expandedDirections) {
            return false;
        }
        // The mask packs one forbidden value per byte
        for (long rest = expandedDirections; rest != 0L; rest >>= 8) {
            if (directionMask == (rest & 255L)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The forbidden values are 0 when the requested count is 0, and 255 when the counts differ by
     * more than one or the requested count is one higher. The value is 5 when it is one lower.
     * Equal counts forbid 2 and 6, or 2 and 1 when both counts are 1, giving (6 << 8) + 2 = 1538.
     */
    public final long computeStepMask(int currentTileCount, int requestedTileCount) {
        if (requestedTileCount == 0) {
            return 0L;
        }
        if (Math.abs(currentTileCount - requestedTileCount) > 1) {
            return 255L;
        }
        if (currentTileCount > requestedTileCount) {
            return 5L;
        }
        if (currentTileCount < requestedTileCount) {
            return 255L;
        }
        long improvement1 = currentTileCount != 1 ? 6L : 1L;
        return (improvement1 << 8) + 2L;
    }
}
