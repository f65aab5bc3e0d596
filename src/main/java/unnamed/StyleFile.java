/*
 * Serializable named style resource with a pause flag, an Indexer spec, ResourceProvider info and
 * an InputStream.
 */
package unnamed;

import java.io.InputStream;
import java.io.Serializable;

public interface StyleFile extends Serializable {
    boolean isPaused();

    void setPaused(boolean paused);

    String getName();

    Indexer getSpec();

    void setSpec(Indexer spec);

    ResourceProvider getInfo();

    InputStream openStream();
}
