package unnamed;

public abstract class SessionHelper {

    /**
     * Creates a session for the current registry.
     */
    public static Session obtainSession() {
        SessionRegistry environment = SessionRegistry.current();
        return SessionFactory.create(environment);
    }

    /**
     * Wraps a session in a handle bound to the current registry; closing the handle
     * releases it and, if requested, also closes the session.
     */
    public static ResourceHandle wrap(Session session, boolean shouldManageLifecycle) {
        return new ScopedSession(session, shouldManageLifecycle);
    }

    /**
     * Attaches the session to the registry that is current at construction time. close() releases
     * the handle from the registry current at close time, so both must run in the same registry
     * context. The handle is released before the session is closed.
     */
    public static final class ScopedSession implements ResourceHandle {
        public final SessionRegistry handle;
        public final Session session;
        public final boolean closeSession;


        public ScopedSession(Session session, boolean closeSession) {
            this.session = session;
            this.closeSession = closeSession;
            this.handle = SessionFactory.attach(SessionRegistry.current(), session).build();
        }

        @Override
        public void close() {
            SessionRegistry.current().release(handle);
            if (closeSession) session.close();
        }
    }
}
