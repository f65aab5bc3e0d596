package unnamed;

import io.opencensus.common.Scope;
import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.Span;
import io.opencensus.trace.unsafe.ContextHandleUtils;

public abstract class SessionHelper {

    /**
     * Returns the span the current context holds.
     */
    public static Span obtainSession() {
        ContextHandle environment = ContextHandleUtils.currentContext();
        return ContextHandleUtils.getValue(environment);
    }

    /**
     * Wraps a session in a handle bound to the current registry; closing the handle
     * releases it and, if requested, also closes the session.
     */
    public static Scope wrap(Span session, boolean shouldManageLifecycle) {
        return new ScopedSession(session, shouldManageLifecycle);
    }

    /**
     * Attaches the session to the registry that is current at construction time. close() releases
     * the handle from the registry current at close time, so both must run in the same registry
     * context. The handle is released before the session is closed.
     */
    public static final class ScopedSession implements Scope {
        public final ContextHandle handle;
        public final Span session;
        public final boolean closeSession;


        public ScopedSession(Span session, boolean closeSession) {
            this.session = session;
            this.closeSession = closeSession;
            this.handle = ContextHandleUtils.withValue(ContextHandleUtils.currentContext(), session).attach();
        }

        @Override
        public void close() {
            ContextHandleUtils.currentContext().detach(handle);
            if (closeSession) session.end();
        }
    }
}
