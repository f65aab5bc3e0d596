/*
 * ResultMapper is a flow whose collection runs a stored two-argument suspend function against the
 * collector.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.AbstractFlow;
import kotlinx.coroutines.flow.FlowCollector;

public final class ResultMapper extends AbstractFlow {
    public final Function2 source;

    public ResultMapper(Function2 source) {
        this.source = source;
    }

    @Override
    public Object collectSafely(FlowCollector scope, Continuation completion) {
        Object result = this.source.invoke(scope, completion);
        // If the function suspended, the marker is passed back so the coroutine machinery resumes
        // later. Otherwise collection finishes with Unit.
        return result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : (Unit.INSTANCE);
    }
}
