/*
 * Enables remove-on-cancel on a ScheduledThreadPoolExecutor through reflection. The
 * setRemoveOnCancelPolicy(boolean) method is looked up once in the static initializer, and null is
 * cached if the lookup throws.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class RemoveOnCancelHelper {
    public static final Method removeOnCancelMethod;

    static {
        Method m;
        try {
            Class[] cls = new Class[1];
            cls[0] = Boolean.TYPE;
            m = ScheduledThreadPoolExecutor.class.getMethod("setRemoveOnCancelPolicy", cls);
        } catch (Throwable e) {
            m = null;
        }
        removeOnCancelMethod = m;
    }

    /**
     * Returns true only when the executor is a ScheduledThreadPoolExecutor, the method was found
     * and invoking it with TRUE did not throw. Any other case, including an exception, returns
     * false.
     */
    public static final boolean tryEnableRemoveOnCancel(Executor executor) {
        try {
            ScheduledThreadPoolExecutor stpe = executor instanceof ScheduledThreadPoolExecutor
                    ? (ScheduledThreadPoolExecutor) executor : null;
            if (stpe == null) {
                return false;
            }
            Method method = removeOnCancelMethod;
            if (method == null) {
                return false;
            }
            method.invoke(stpe, Boolean.TRUE);
            return true;
        } catch (Throwable th) {

        }
        return false;
    }
}
