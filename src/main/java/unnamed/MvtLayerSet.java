package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MvtLayerSet {
     public final Map layersByName;
    /**
     * Layers are keyed by name in iteration order; a duplicate name replaces the stored layer but
     * keeps the first position, and any element that is not a MvtLayer throws ClassCastException.
     */
    public MvtLayerSet(Collection layerColl) {
         layersByName = new LinkedHashMap(layerColl.size());
        for (Object aLayerColl : layerColl) {
            MvtLayer layer = (MvtLayer) aLayerColl;
            layersByName.put(layer.getName(), layer);
        }
    }
     public Collection getLayers() {
        return layersByName.values();
    }
     /**
      * Compares the name-to-layer maps only, and Map.equals ignores their order.
      */
     @Override
     public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MvtLayerSet that = (MvtLayerSet) o;
        return layersByName.equals(that.layersByName);
    }
     @Override
     public int hashCode() {
        return layersByName.hashCode();
    }
     @Override
     public String toString() {
        return "JtsMvt{" +
                "layersByName=" + layersByName +
                 '}';
    }
}
