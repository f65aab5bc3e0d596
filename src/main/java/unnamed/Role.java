package unnamed;

/**
 * A member of an OSM relation: the id and type of the element it points to, and its role name.
 */
public interface Role {
    long getId();

    String getName();

    OsmElement.ElementType getType();

    boolean isBuiltIn();
}
