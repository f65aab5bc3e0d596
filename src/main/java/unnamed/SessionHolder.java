package unnamed;

import java.io.InputStream;

public abstract class SessionHolder {
    public SessionConfig config;
    public Session session;

    /**
     * The fields stay public and can be replaced after construction.
     */
    public SessionHolder(SessionConfig config, Session session, InputStream stream, ReaderSettings settings) {
        this.config = config;
        this.session = session;
    }

    public Session getSession() {
        return this.session;
    }
}
