package unnamed;

import java.io.InputStream;
import java.io.Serializable;

/**
 * It extends Serializable, so an implementation's fields must be serializable too or be marked
 * transient.
 */
public interface StreamSource2 extends Serializable {
    boolean isPaused();

    void setPaused(boolean paused);

    String getName();

    Indexer getSpec();

    void setSpec(Indexer spec);

    ResourceProvider getInfo();

    InputStream openStream();
}
