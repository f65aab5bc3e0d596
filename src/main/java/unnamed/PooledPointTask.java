/*
 * Pooled Runnable that maps one point through a ChartTransformer, pans a ZoomController to the
 * result, and then returns itself to a shared InstancePool. obtain must fill every field, because
 * pooled instances keep the previous task's values. After run the instance is back in the pool and
 * must not be touched again.
 */
package unnamed;

import android.view.View;

public class PooledPointTask extends PooledTask {
    public static InstancePool pool = InstancePool.create(2, new PooledPointTask(null, 0, 0, null, null));

    static {
        pool.setRefillRatio(.5f);
    }

    public PooledPointTask(ZoomController zc, float dx, float dy, ChartTransformer m, View v) {
        super(zc, dx, dy, m, v);
    }

    public static PooledPointTask obtain(ZoomController zc, float dx, float dy, ChartTransformer m,
                                         View v) {
        PooledPointTask newTask = (PooledPointTask) pool.acquire();
        newTask.zoom = zc;
        newTask.x = dx;
        newTask.y = dy;
        newTask.matrix = m;
        newTask.view = v;
        return newTask;
    }

    public static void recycle(PooledPointTask task) {
        pool.release(task);
    }

    @Override
    public InstancePool.Item newInstance() {
        return new PooledPointTask(zoom, x, y, matrix, view);
    }

    @Override
    public void run() {
        float[] dst = coords;
        dst[0] = x;
        dst[1] = y;
        matrix.mapPoints(dst);
        zoom.panTo(coords, view);
        recycle(this);
    }
}
