package unnamed;

/**
 * A queued render job and its priority; a lower value is served first.
 */
public class PriorityItem {
    public final MapLayerBase job;
    public double priority;

    public PriorityItem(MapLayerBase job) {
        this.job = job;
        this.priority = Double.MAX_VALUE;
    }

    public void setPriority(double priority) {
        this.priority = priority;
    }
}
