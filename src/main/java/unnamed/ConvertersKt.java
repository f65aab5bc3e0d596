/*
 * Static helpers over kotlinx.coroutines: one drops consecutive duplicate values from a flow, the
 * other builds a flow from a block.
 */
package unnamed;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

public abstract class ConvertersKt {

    public static final Flow wrapQualified(Flow SpatialEntity) {
        return FlowKt.distinctUntilChanged(SpatialEntity);
    }

    public static final Flow wrapHolder(Function2 function) {
        return FlowKt.flow(function);
    }
}
