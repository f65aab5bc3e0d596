/*
 * A raw ArrayList of PlanarPoint that can drop consecutive repeats while adding. Every bulk add
 * goes through addPointsInOrder, which passes points one by one to addPoint. When z is false,
 * addPoint skips a point that sameAs reports equal to the current last element.
 */
package unnamed;

import java.util.AbstractList;
import java.util.ArrayList;

public class PlanarPointList extends ArrayList {
    public static final PlanarPoint[] EMPTY_POINTS = new PlanarPoint[0];

    public PlanarPointList(PlanarPoint[] pointArr, boolean z) {
        ensureCapacity(pointArr.length);
        addAll(pointArr, z);
    }

    public PlanarPoint[] toPointArray() {
        // Passing the shared empty array makes toArray allocate a correctly sized PlanarPoint array.
        return (PlanarPoint[]) toArray(EMPTY_POINTS);
    }

    public void addPoint(PlanarPoint point, boolean z) {
        // Only the last element is compared: with z false, A, A, B, A becomes A, B, A.
        if (z || size() < 1 || !((PlanarPoint) get(size() - 1)).sameAs(point)) {
            super.add(point);
        }
    }

    public boolean addAll(PlanarPoint[] pointArr, boolean z) {
        addPointsInOrder(pointArr, z, true);
        return true;
    }

    @Override
    public Object clone() {
        // super.clone copies only element references, so each point is replaced by its own clone
        // to keep the copy independent of this list's points.
        AbstractList pointList = (PlanarPointList) super.clone();
        for (int i = 0; i < size(); i++) {
            pointList.set(i, ((PlanarPoint) get(i)).clone());
        }
        return pointList;
    }

    public boolean addPointsInOrder(PlanarPoint[] pointArr, boolean z, boolean z2) {
        if (z2) {
            for (int i = 0; i < pointArr.length; i++) {
                addPoint(pointArr[i], z);
            }
        } else {
            for (int length = pointArr.length - 1; length >= 0; length--) {
                addPoint(pointArr[length], z);
            }
        }
        return true;
    }
}
