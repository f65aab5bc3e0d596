/*
 * Pairs a fixed Track with a mutable item list and an optional PathSegment callback.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class SourceHolder {

    public PathSegment callback;
    public List items = new ArrayList();
    public final Track source;

    public SourceHolder(Track track) {
        this.source = track;
    }

}
