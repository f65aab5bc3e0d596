/*
 * An OsmElement that also exposes its position as a GeoPoint4.
 */
package unnamed;

public interface PositionHolder extends OsmElement {
	GeoPoint4 getPosition();
}
