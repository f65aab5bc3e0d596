/*
 * Holds a record header and a ShapeType session given at construction; getSession returns the
 * stored session.
 */
package unnamed;

import java.io.InputStream;

public abstract class SessionHolder {
    public RecordHeader config;
    public ShapeType session;

    public SessionHolder(RecordHeader config, ShapeType session, InputStream stream, ReaderSettings settings) {
        this.config = config;
        this.session = session;
    }

    public ShapeType getSession() {
        return this.session;
    }
}
