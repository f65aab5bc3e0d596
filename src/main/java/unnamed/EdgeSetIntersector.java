/*
 * Abstract callback taking a raw list, a ResultItem and a final-phase flag.
 */
package unnamed;

import java.util.List;

public abstract class EdgeSetIntersector {
    public abstract void onResults(List addresses, ResultItem data, boolean final_phase);
}
