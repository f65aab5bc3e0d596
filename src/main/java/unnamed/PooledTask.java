package unnamed;

import android.view.View;

/**
 * A pooled job that acts on a chart view: it holds the zoom controller, a point (x, y), the
 * transformer that maps it to pixels, the view and a reusable two-float buffer. Subclasses say
 * what run does with them.
 */
public abstract class PooledTask extends InstancePool.Item implements Runnable {
    public float[] coords = new float[2];
    public ZoomController zoom;
    public float x;
    public float y;
    public ChartTransformer matrix;
    public View view;

    public PooledTask(ZoomController zoom, float x, float y, ChartTransformer matrix, View view) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        this.matrix = matrix;
        this.view = view;
    }
}
