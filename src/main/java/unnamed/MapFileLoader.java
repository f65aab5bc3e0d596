/*
 * Turns a .map.json style file into a MapSource. It reads the JSON, gathers zoom bounds from its
 * sources and layers, and rejects any file whose tile or url entries contain a blocked host. Build
 * flags and the subscription check decide up front whether such a file may load at all. Every
 * rejected case returns null, while errors from reading or parsing the file propagate as
 * exceptions.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Iterator;
import java.util.Map;

public abstract class MapFileLoader {
    /**
     * Extra zoom levels for the screen density: log2 of the density, plus 0.99, truncated. Density
     * 1 gives 0, density 2 gives 1 and density 3 gives 2.
     */
    public static final int zoomOffset = (int) (Math.log(Aplicacion.instance.settings.density * 512.0F / 512.0F) / Math.log(2.0D) + 0.99D);

    /**
     * Any tile or url entry containing one of these substrings makes load return null.
     */
    public static final String[] blockedHosts = new String[]{
            "israelhiking.osm.org.il"
    };
    
    public static MapSource load(File file) throws FileNotFoundException {
        // In a restricted build, only vector map files pass, and only when vector maps are
        // enabled.
        if (BuildConfig.restricted && (!BuildConfig.vectorMapsEnabled || !MapDefaults.isVectorMapFile(file))) {
            return null;
        }

        String absolutePath = file.getAbsolutePath();
        // Any other file ending returns null.
        if (absolutePath.endsWith(".map.json")) {
            // Outside vector-map and full builds, a gold subscription is required.
            if (!BuildConfig.vectorMapsEnabled && !BuildConfig.fullVersion && !SubscriptionUtil.hasGoldSubscription())
                return null;

            String filename = file.getName();
            // The display name is the file name without the .map.json suffix.
            String name = filename.substring(0, filename.length() - ".map.json".length());

            FileReader reader = new FileReader(file);
            JsonObject jobj;
            // The reader is closed even if parsing fails. A top-level value that is not a JSON
            // object fails the cast.
            try {
                jobj = (JsonObject) JsonParser.parseReader(reader);
            } finally {
                IoUtils.closeQuietly(reader);
            }
            // maxZoom starts at 20 and only goes down, while minZoom starts at 0 and only goes up,
            // so an untouched value shows that no bound was found.
            int maxZoom = 20, minZoom = 0;

            if (jobj.has("sources")) {
                JsonObject sources = jobj.getAsJsonObject("sources");

                Iterator<Map.Entry<String, JsonElement>> sourceEntries = sources.entrySet().iterator();

                while (sourceEntries.hasNext()) {
                    Map.Entry<String, JsonElement> sourceEntry = sourceEntries.next();
                    JsonObject source;
                    // Source values that are not objects are skipped.
                    if (sourceEntry.getValue() instanceof JsonObject) {
                        source = (JsonObject) sourceEntry.getValue();
                        // The bounds cross over: the largest maxzoom seen is kept in minZoom, and
                        // the smallest minzoom is kept in maxZoom.
                        if (source.has("maxzoom")) {
                            int zoom = source.getAsJsonPrimitive("maxzoom").getAsInt();
                            if (zoom > minZoom) {
                                minZoom = zoom;
                            }
                        }

                        if (source.has("minzoom")) {
                            int zoom = source.getAsJsonPrimitive("minzoom").getAsInt();
                            if (zoom < maxZoom) {
                                maxZoom = zoom;
                            }
                        }

                        // Each tile URL is checked against every blocked host, and one match
                        // rejects the whole file.
                        if (source.has("tiles")) {
                            JsonArray tiles = source.getAsJsonArray("tiles");
                            for (int pos = 0; pos < tiles.size(); pos++) {
                                final String url = tiles.get(pos).getAsJsonPrimitive().getAsString();

                                for (String blockedHost : blockedHosts) {
                                    if (url.contains(blockedHost)) {
                                        return null;
                                    }
                                }
                            }
                        }

                        if (source.has("url")) {
                            final String url = source.getAsJsonPrimitive("url").getAsString();

                            for (String blockedHost : blockedHosts) {
                                if (url.contains(blockedHost)) {
                                    return null;
                                }
                            }
                        }
                    }
                }
            }

            if (jobj.has("layers")) {
                JsonArray layersObj = jobj.getAsJsonArray("layers");

                for(int pos = 0; pos < layersObj.size(); ++pos) {
                    // Each layer entry is cast to JsonObject, so a layer that is not an object
                    // throws ClassCastException.
                    JsonObject layerObj = (JsonObject)layersObj.get(pos);

                    if (layerObj.has("maxzoom")) {
                        int zoom = layerObj.getAsJsonPrimitive("maxzoom").getAsInt();
                        if (zoom > minZoom) {
                            minZoom = zoom;
                        }
                    }

                    if (layerObj.has("minzoom")) {
                        int zoom = layerObj.getAsJsonPrimitive("minzoom").getAsInt();
                        if (zoom < maxZoom) {
                            maxZoom = zoom;
                        }
                    }
                }
            }

            // With no minzoom found, maxZoom becomes 4. Otherwise it is shifted by zoomOffset and
            // capped at 20; for example, minzoom 6 with zoomOffset 1 gives 7.
            if (maxZoom >= 20) {
                maxZoom = 4;
            } else {
                maxZoom = Math.min(maxZoom + zoomOffset, 20);
            }

            // With no maxzoom found, minZoom becomes 20. Otherwise, for example, maxzoom 14 with
            // zoomOffset 1 gives 15, and anything reaching 20 or more is capped at 20.
            if (minZoom != 0) {
                minZoom = Math.min(minZoom + zoomOffset, 20);
            } else {
                minZoom = 20;
            }

            // The source uses 512-pixel tiles with the spherical Mercator key, and the zoom values
            // are passed as maxZoom and then minZoom.
            MapSource map = MapSourceFactory.configure(new MapSource(), name, -1, absolutePath, "", maxZoom, minZoom, "MERCATORESFERICA", 512, false);
            map.setMapType(MapSource.MapType.MAPBOX_MBTILES);

            // The legend URL is set only in vector-map builds.
            if (BuildConfig.vectorMapsEnabled) {
                MapDefaults.applyLegendUrl(map);
            }
            return map;

        } else
            return null;
    }
}
