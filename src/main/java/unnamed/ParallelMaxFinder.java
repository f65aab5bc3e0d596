/*
 * Allocates a square float grid and submits three row chunks of it to the application worker pool,
 * each handled by CompositeElevationProvider.sampleGrid, keeping the largest value the chunks
 * return. The constructor blocks until every chunk finishes, and valid records whether any chunk
 * returned a non-NaN value.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Future;

public class ParallelMaxFinder {
    public final float[][] grid;
    public float maxValue = Float.NaN;
    public final boolean valid;

    public static void processChunk(ParallelMaxFinder parallelMaxFinder, int i, int i2, int i3, int i4, double d, double d2, double d3, double d4) {
        parallelMaxFinder.computeChunk(i, i2, i3, i4, d, d2, d3, d4);
    }

    public int getRows() {
        float[][] fArr = this.grid;
        if (fArr == null) {
            return 0;
        }
        return fArr.length;
    }

    public int getCols() {
        float[][] fArr = this.grid;
        if (fArr == null || fArr.length < 1) {
            return 0;
        }
        return fArr[0].length;
    }

    /**
     * Chunk i2 passes start i*i2 and end i*(i2+1). With size 10 and 3 threads, length is 3 and the
     * chunks get 0 to 3, 3 to 6 and 6 to 10.
     */
    public final void computeChunk(int i, int i2, int i3, int i4, double d, double d2, double d3, double d4) {
        // The last chunk also takes the rows left over by the integer division.
        float sampleGrid = CompositeElevationProvider.getDefault().sampleGrid(this.grid, i * i2, i2 == i3 + (-1) ? i4 : i * (i2 + 1), i4, d, d2, d3, d4);
        // Chunks finish on different threads, so the shared maximum is updated under the grid's
        // lock. NaN means no value has been recorded yet.
        synchronized (this.grid) {
            float f = this.maxValue;
            if (Float.isNaN(f) || sampleGrid > f) {
                this.maxValue = sampleGrid;
            }
        }
    }

    public ParallelMaxFinder(double d, double d2, double d3, double d4, int i) {
        this.grid = (float[][]) Array.newInstance(float.class, i, i);
        // The square grid is split into row chunks filled by parallel worker tasks.
        int threads = 3;
        int length = i / threads;
        ArrayList arrayList = new ArrayList();
        for (int i2 = 0; i2 < threads; i2++) {
            final int chunk = i2;
            arrayList.add(Aplicacion.instance.getWorkerPool().submit(() -> processChunk(this, length, chunk, threads, i, d, d2, d3, d4)));
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            // Waits for every chunk in turn. A chunk's exception is swallowed, so the remaining
            // chunks still count toward maxValue.
            try {
                ((Future) it.next()).get();
            } catch (Exception unused) {
            }
        }
        this.valid = !Float.isNaN(this.maxValue);
    }
}
