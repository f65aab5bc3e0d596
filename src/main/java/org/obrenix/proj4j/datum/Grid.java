package org.obrenix.proj4j.datum;

import org.obrenix.proj4j.ProjCoordinate;

/**
 * A datum shift grid read from a file; each format (NTv2 ...) says how it shifts.
 */
public abstract class Grid {

    /** File the grid is read from. */
    protected String gridName;
    /** Format of the grid file, e.g. "ntv2". */
    protected String format;

    /**
     * Shifts src (longitude x, latitude y, radians) forward or back and writes the result to
     * out. Returns false where the grid gives no shift.
     */
    public abstract boolean shift(boolean forward, ProjCoordinate src, ProjCoordinate out);
}
