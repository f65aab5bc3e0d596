/*
 * Abstract base type with no members of its own, typed as a HasConnection.
 */
package unnamed;

public abstract class AbstractWaypointHolder
implements HasConnection {
}
