package unnamed;

import java.util.LinkedHashMap;

/**
 * Receives the cached maps list: the map index, or completion without one; nothing once disposed.
 */
public interface MapsListCallback {
    boolean isDisposed();

    void onSuccess(LinkedHashMap<Long, int[]> maps);

    void onComplete();
}
