/*
 * Picks once, during class initialization, the Delay that coroutine timing uses: the main
 * dispatcher when the kotlinx.coroutines.main.delay system property is true, otherwise
 * DefaultExecutor.
 */
package unnamed;

import kotlinx.coroutines.DefaultExecutor;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatchersKt;
import kotlinx.coroutines.internal.SystemPropsKt;

public abstract class DispatcherHolder {
    public static final boolean mainDelayEnabled;

    public static final Delay dispatcher;

    static {
        // This is assigned before createDispatcher runs because that method branches on it; with
        // the two lines swapped, the flag would still read false there.
        mainDelayEnabled = SystemPropsKt.systemProp("kotlinx.coroutines.main.delay", false);
        dispatcher = createDispatcher();
    }

    public static final Delay getDispatcher() {
        return dispatcher;
    }

    public static final Delay createDispatcher() {
        if (!mainDelayEnabled) {
            return DefaultExecutor.INSTANCE;
        }
        final MainCoroutineDispatcher main = Dispatchers.getMain();
        // A missing main dispatcher, or one that is not a Delay, also yields the
        // fallback.
        return !MainDispatchersKt.isMissing(main) && (main instanceof Delay) ? (Delay) main : DefaultExecutor.INSTANCE;
    }
}
