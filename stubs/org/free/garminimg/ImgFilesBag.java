// Garmin .img reader (org.free.garminimg): small working replacement; the maps of one or more .img files, read for drawing.
package org.free.garminimg;

import org.free.garminimg.utils.MapConfig;
import org.free.garminimg.utils.MapListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The map tiles of the added .img files: their joint bounds, the zoom range their levels suit,
 * and the objects inside an area.
 */
public class ImgFilesBag {
    public final ImgContext context;
    public final MapConfig config;
    public final List<ImgFileBag> files = new ArrayList<>();
    public final List<ImgMap> maps = new ArrayList<>();
    public final List<ImgSubFile> extraSubFiles = new ArrayList<>();

    public ImgFilesBag(ImgContext context, MapConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Adds the maps of an .img. A map whose sub-files cannot be read (locked, NT format, damaged)
     * is left out. The reader, when given, is offered every sub-file; those it reads are loaded at
     * once.
     *
     * @param withLabels whether names are read (false is enough for bounds and levels)
     */
    public void addFile(File file, boolean withLabels, SubFileReader reader) throws IOException {
        ImgFileBag bag = new ImgFileBag(file, this, true);
        files.add(bag);
        for (ImgFileBag.Entry entry : bag.entries.values()) {
            if (entry.type.equals("TRE") && bag.getEntry(entry.name, "RGN") != null) {
                try {
                    ImgMap map = new ImgMap(entry.name, bag, context);
                    map.readLabels = withLabels;
                    maps.add(map);
                } catch (IOException | RuntimeException ignored) {
                    // This map is left out.
                }
            }
            if (reader != null) {
                ImgSubFile sub = reader.parse(entry.name, entry.type, entry.size, entry.size, 0, bag);
                if (sub != null) {
                    sub.init();
                    sub.fullInit();
                    extraSubFiles.add(sub);
                }
            }
        }
        if (maps.isEmpty())
            throw new IOException("No readable map in " + file.getName());
    }

    public int getMaxLatitude() {
        int v = Integer.MIN_VALUE;
        for (ImgMap m : maps)
            v = Math.max(v, m.north);
        return v;
    }

    public int getMinLatitude() {
        int v = Integer.MAX_VALUE;
        for (ImgMap m : maps)
            v = Math.min(v, m.south);
        return v;
    }

    public int getMaxLongitude() {
        int v = Integer.MIN_VALUE;
        for (ImgMap m : maps)
            v = Math.max(v, m.east);
        return v;
    }

    public int getMinLongitude() {
        int v = Integer.MAX_VALUE;
        for (ImgMap m : maps)
            v = Math.min(v, m.west);
        return v;
    }

    /**
     * {most detailed, least detailed} web-map zoom the levels suit: a level of b bits per
     * coordinate matches zoom b - 8 (one 256-pixel tile then spans its resolution).
     */
    public int[] getAproxGMapslevel() {
        int maxBits = 0, minBits = 24;
        for (ImgMap m : maps) {
            for (ImgMap.Level l : m.levels) {
                if (l.subdivisions.isEmpty())
                    continue;
                maxBits = Math.max(maxBits, l.bits);
                minBits = Math.min(minBits, l.bits);
            }
        }
        int max = Math.max(0, Math.min(21, maxBits - 8));
        int min = Math.max(0, Math.min(max, minBits - 8));
        return new int[]{max, min};
    }

    /**
     * Sends every object inside the area (Garmin units) at the level that suits unitsPerPixel to
     * the listener, then calls its finish.
     */
    public void readMapForDrawing(int minLon, int maxLon, int minLat, int maxLat, int unitsPerPixel, int ignoreFlags, MapListener listener) throws IOException {
        for (ImgMap map : maps) {
            if (map.intersects(minLon, maxLon, minLat, maxLat))
                map.read(minLon, maxLon, minLat, maxLat, unitsPerPixel, listener,
                        config.isShowPointLabel(), config.isShowLineLabel(), config.isShowPolygonLabel());
        }
        listener.finish();
    }

    public void clear() throws IOException {
        IOException failure = null;
        for (ImgFileBag bag : files) {
            try {
                bag.close();
            } catch (IOException e) {
                failure = e;
            }
        }
        files.clear();
        maps.clear();
        extraSubFiles.clear();
        if (failure != null)
            throw failure;
    }
}
