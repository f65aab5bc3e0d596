package unnamed;

/**
 * A map geometry whose pixel rows run along parallels and columns along meridians (a latitude /
 * longitude aligned grid), so a block of elevations can be read row by row from it.
 */
public interface GridElevationSource {
}
