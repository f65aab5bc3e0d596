/*
 * Builds the multi-map list and its one-level tree on one shared instance. load asks MapDatabase
 * to assemble multi-maps from the WMS, WMTS, online and offline map lists, and keeps those with at
 * least one track. It then publishes the new items and root together under the object lock.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MultiMapLoader extends MapSourceList {

    /**
     * The holder creates the instance when the holder class is first initialised.
     */
    public abstract static class SingletonHolder {
        public static final MultiMapLoader INSTANCE = new MultiMapLoader();

        public static MultiMapLoader getInstance() {
            return INSTANCE;
        }
    }

    public static MultiMapLoader getInstance() {
        return SingletonHolder.getInstance();
    }


    @Override
    public void load() {
        synchronized (this) {
            ArrayList listaTemp = new ArrayList();
            MapTreeNode temproot = new MapTreeNode(null, new ArrayList(), Aplicacion.instance.getString(R.string.multimaps).toUpperCase(Locale.getDefault()), null, null,"");
            MapDatabase mdb = MapDatabase.getInstance();
            try {
                // Opening the writable database is paired with release in the finally block, which
                // runs on success and failure.
                mdb.getWritableDb();
                // WMS, WMTS and online sources, and the offline maps, are handed to the database to
                // build the multi-maps.
                ArrayList<MapSource> mapSources=new ArrayList<MapSource>(Aplicacion.instance.logger.getWmsSources());
                mapSources.addAll(Aplicacion.instance.logger.getWmtsSources());
                mapSources.addAll(Aplicacion.instance.logger.getOnlineMaps());
                ArrayList<MapSource> lstMultis = (ArrayList<MapSource>) mdb.loadMultiMaps(mapSources,Aplicacion.instance.logger.getMaps());

                for (MapSource mapSource : lstMultis) {
                    // A multi-map with an empty track list gets no list entry and no tree node.
                    if (!((MultiMapInfo) mapSource).getTracks().isEmpty()) {
                        listaTemp.add(mapSource);
                        MapTreeNode node = new MapTreeNode(temproot, Collections.emptyList(), mapSource.getCode(), mapSource.getLabel(), mapSource,"");
                        temproot.addChild(node);
                        node.setLevel(1);
                    }
                }
            } catch (Exception e) {
                Log.e("MultiMapLoader", "multi-map load failed", e);
                // After a failure, an earlier result is kept. On a first failed load, the partial
                // list and tree are still published, so root becomes non-null even then.
                if (this.root != null) {
                    return;
                }
            } finally {
                mdb.release();
            }
            synchronized (this) {
                this.items = listaTemp;
                this.root = temproot;
            }
        }
    }
}
