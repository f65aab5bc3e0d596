/*
 * Keeps float points in a shared InstancePool so callers can reuse instances instead of allocating
 * them. The obtain methods take a point from POOL and set its coordinates, and recycle returns it.
 * Callers must stop using a point once it is recycled. Parceling goes through CREATOR, which
 * builds new points outside the pool.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class PooledPointF extends InstancePool.Item {

    /**
     * Created with 32 and a zeroed prototype. The static block below sets its refill ratio before
     * any obtain call.
     */
    public static InstancePool POOL = InstancePool.create(32, new PooledPointF(0, 0));

    static {
        POOL.setRefillRatio(0.5f);
    }

    public float x;
    public float y;

    public PooledPointF() {
    }

    public PooledPointF(float x_, float y_) {
        x = x_;
        y = y_;
    }

    public static PooledPointF obtain(float x, float y) {

        PooledPointF instance = (PooledPointF) POOL.acquire();
        instance.x = x;
        instance.y = y;
        return instance;
    }

    public static PooledPointF obtain() {
        // Coordinates are left as the acquired instance holds them, so callers set both
        // themselves.
        return (PooledPointF) POOL.acquire();
    }

    public static PooledPointF obtainCopy(PooledPointF sourcePt) {

        PooledPointF instance = (PooledPointF) POOL.acquire();
        instance.x = sourcePt.x;
        instance.y = sourcePt.y;
        return instance;
    }

    public static void recycle(PooledPointF object) {
        POOL.release(object);
    }

    @Override
    public InstancePool.Item newInstance() {
        return new PooledPointF(0, 0);
    }
    // region Parcel

    public void readFromParcel(Parcel source) {
        // Reads x then y, so the writer must have written them in that order.
        x = source.readFloat();
        y = source.readFloat();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Builds a new point rather than taking one from POOL.
        public PooledPointF createFromParcel(Parcel source) {
            PooledPointF pt = new PooledPointF(0, 0);
            pt.readFromParcel(source);
            return pt;
        }

        public PooledPointF[] newArray(int size) {
            return new PooledPointF[size];
        }
    };

    // endregion

}
