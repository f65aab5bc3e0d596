/*
 * Abstract base for a main coroutine dispatcher that also supports Delay. The
 * DefaultConstructorMarker overload only delegates to the no-argument constructor.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class ServiceBase extends MainCoroutineDispatcher implements Delay {
    public ServiceBase() {
    }

    public ServiceBase(DefaultConstructorMarker marker) {
        this();
    }

}
