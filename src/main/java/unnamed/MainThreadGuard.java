/*
 * Records one thread as the main thread and checks callers against it. registerMainThread must run
 * on that thread first; until then the field is null and assertMainThread throws on every thread.
 */
package unnamed;

public abstract class MainThreadGuard {
    public static Thread mainThread;

    public static void assertMainThread() {
        if (mainThread != Thread.currentThread()) {
            throw new RuntimeException("Access from non-main thread!");
        }
    }

    public static void registerMainThread() {
        MainThreadGuard.mainThread = Thread.currentThread();
    }

    public static boolean isMainThread() {
        return MainThreadGuard.mainThread == Thread.currentThread();
    }
}
