/*
 * Declares two callbacks, for a layer added and a layer removed.
 */
package unnamed;

public interface LayerListener {
    void onLayerAdded(LifecycleListener layer);

    void onLayerRemoved(LifecycleListener layer);
}
