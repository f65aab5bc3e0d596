package unnamed;

public abstract class DispatcherHolder {
    public static final boolean mainDelayEnabled;

    public static final ComponentListener dispatcher;

    static {
        mainDelayEnabled = SystemProps.getBoolean("kotlinx.coroutines.main.delay", false);
        dispatcher = createDispatcher();
    }

    public static final ComponentListener getDispatcher() {
        return dispatcher;
    }

    public static final ComponentListener createDispatcher() {
        // With the system property off, the fallback is always returned and MainDispatchers is
        // never consulted.
        if (!mainDelayEnabled) {
            return DispatcherDefaults.fallback;
        }
        final ComponentBase main = MainDispatchers.getMain();
        // A missing main dispatcher, or one that is not a ComponentListener, also yields the
        // fallback.
        return !MainDispatcherChecks.isMissing(main) && (main instanceof ComponentListener) ? (ComponentListener) main : DispatcherDefaults.fallback;
    }
}
