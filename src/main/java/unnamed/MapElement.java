package unnamed;

import java.util.Set;

/** A point of interest: position (x latitude, y longitude), category and tags. */
public interface MapElement {
    PoiCategory getNode();

    double getX();

    double getY();

    String getLabel();

    /** The name in that language, else the plain name. */
    String getAttribute(String language);

    /** The tags, as KeyValuePair. */
    Set<KeyValuePair> getNames();
}
