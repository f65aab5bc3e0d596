package unnamed;

import java.io.File;

/**
 * Reads an .mbtiles file into a map: its levels are the zoom levels it has tiles for, in
 * spherical Mercator, limited to the bounds of its metadata. A file with vector tiles (format pbf
 * or mvt) becomes a vector map.
 */
public abstract class MbtilesLoader {

    public static MapSource load(File file) throws Exception {
        final MbtilesStore store = new MbtilesStore(file.getAbsolutePath());
        store.openForWriting();
        try {
            final int[] zooms = store.getZoomRange();
            final boolean vector = store.hasVectorFormat();
            int tileSize = vector ? 512 : store.getTileSize();
            if (tileSize <= 0) throw new Exception("no tiles");
            final double[] bounds = store.getBounds();
            String name = file.getName();
            name = name.substring(0, name.length() - ".mbtiles".length());
            final MapSource map = MapSourceFactory.configure(new MapSource(), name, -1, file.getAbsolutePath(),
                    store.getAttribution(), zooms[0], zooms[1], "MERCATORESFERICA", tileSize, false);
            map.setMapType(vector ? MapSource.MapType.MVT_MBTILES : MapSource.MapType.MBTILES);
            for (TileInfo level : map.tiles) {
                level.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
            }
            return map;
        } finally {
            store.close2();
        }
    }
}
