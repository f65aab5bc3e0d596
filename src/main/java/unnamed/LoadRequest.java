/*
 * Mutable slot for one load: a TrackPoint3 with row, column, start and end times and a priority,
 * where a Double.MAX_VALUE priority and -1 coordinates mark it unset; copyFrom and set fill all
 * six fields.
 */
package unnamed;

public class LoadRequest {
    public double priority = Double.MAX_VALUE;
    public int row = -1;
    public int col = -1;
    public long startTime, endTime;

    public TrackPoint3 tile;

    public void copyFrom(LoadRequest o) {
        tile = o.tile;
        row = o.row;
        col = o.col;
        startTime = o.startTime;
        priority = o.priority;
        endTime = o.endTime;
    }

    public void set(TrackPoint3 t, int r, int c, long startTime, long endTime, double prio) {
        this.tile = t;
        this.row = r;
        this.col = c;
        this.startTime = startTime;
        this.endTime = endTime;
        this.priority = prio;
    }

    /**
     * Only tile and priority are reset; row, col and the times keep their previous values.
     */
    public void clear() {
        this.tile = null;
        this.priority = Double.MAX_VALUE;
    }
}
