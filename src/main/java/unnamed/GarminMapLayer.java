/*
 * Renders Garmin IMG map data into square bitmap tiles and caches them on disk. openMap must run
 * before tiles are drawn: it loads profile preferences (including any TYP file beside the map) and
 * builds the ImgFilesBag that drawMap reads. loadTile looks in the cache, converts the tile's
 * pixel corners to coordinates through the map's tile projection, and fits the shared transformer
 * to them. It then renders through renderBitmap and drawMap and stores each successful result.
 * Drawing streams map objects through a coordinate converter, then a clipper, then a MapDrawer on
 * the tile canvas.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.IOException;

import org.free.garminimg.ImgContext;
import org.free.garminimg.ImgFileBag;
import org.free.garminimg.ImgFilesBag;
import org.free.garminimg.SubFileReader;
import org.free.garminimg.utils.ClippingMapListener;
import org.free.garminimg.utils.CoordinateConverterListener;
import org.free.garminimg.utils.ImgConstants;
import org.free.garminimg.utils.MapConfig;
import org.free.garminimg.utils.MapDrawer;
import org.free.garminimg.utils.MapTransformer;
import org.free.garminimg.utils.MercatorConverter;
import org.free.garminimg.utils.NullConverter;
import org.free.garminimg.utils.Rectangle;
import org.free.garminimg.utils.TransformedMapListener;

public class GarminMapLayer {
    /**
     * Static, so every layer shares one cache. Tile keys begin with "garmin_v2_", the same prefix
     * clearCache passes.
     */
    public static final ImageDiskCache cache = ImageDiskCache.getShared();
    public final boolean transparentBackground;
    public final MapSource map;
    public final int tileSize;
    public final int imageSize;
    public final MapConfig mapConfig;
    /**
     * Passed to addFile only when no TYP file was found next to the map.
     */
    public final SubFileReader subFileReader = new TypSubFileReader();
    public final ImgContext imgContext;
    /**
     * startCoord, endCoord and transformer are overwritten on every tile; loadTile is
     * synchronized, which keeps concurrent calls from interleaving on them.
     */
    public final double[] startCoord = {0d, 0d};
    public final double[] endCoord = {0d, 0d};
    public final MapTransformer transformer;
    public ImgFilesBag filesBag;
    /**
     * mercator is recomputed in loadPreferences, but the transformer's converter is chosen only in
     * the constructor.
     */
    public boolean pointLabels, lineLabels, polyLabels, mercator;
    public static final float textScale = Aplicacion.instance.settings.textScaleFactor;
    /**
     * Translucent label fills, passed to MapDrawer only when the matching label flag is on;
     * otherwise 0 is passed.
     */
    public final static int pointLabelFill = Color.argb(0xa0, 0xff, 0xff, 0xa0);
    public final static int lineLabelFill = Color.argb(0xa0, 0xff, 0xff, 0x3c);
    public final static int polyLabelFill = Color.argb(0xa0, 0xff, 0xff, 0);

    /**
     * Replaced in loadPreferences by textScale times img_typesize; the default "7f" parses to 7.
     */
    public float typeSize = 9f;//it is used in mapDrawer
    public boolean hasTypFile;
    public Class constantsType = org.free.garminimg.utils.ImgConstants.class;

    public GarminMapLayer(MapSource mapSource) {
        map = mapSource;
        // ImgContext gets 0.3048 when altitudeFactor is exactly 1.0, and 1.0 otherwise.
        double scale = Aplicacion.instance.settings.altitudeFactor == 1.0 ? .3048 : 1.0;

        tileSize = map.getTileSize();
        imageSize = tileSize;
        // A map with a source renders on a transparent background and is always treated as
        // Mercator.
        transparentBackground = map.getSource()!=null;
        mapConfig = new MapConfig();
        mapConfig.setTransparentBackground(transparentBackground);
        mapConfig.setTileSize(imageSize);
        imgContext = new ImgContext(scale);
        mercator = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("img_mercator", true) || map.getSource()!=null;
        transformer = new MapTransformer(mercator ? new MercatorConverter() : new NullConverter(), 0);
        transformer.setDimensions(imageSize, imageSize);
    }

    /**
     * Swallows IOException from clear, so it can run unattended on a worker thread.
     */
    public static void clearQuietly(ImgFilesBag bag) {
        try {
            bag.clear();
        } catch (IOException ignored) { }
    }

    public void scheduleClear() {
        if (filesBag != null) {
            // Copied to a local so the worker clears this bag even if openMap later replaces
            // filesBag; filesBag itself is left set.
            final ImgFilesBag bag = filesBag;
            Runnable clearBag = () -> clearQuietly(bag);
            Aplicacion.instance.getWorkerPool().submit(clearBag);
        }
    }
    public final Bitmap renderBitmap(MapTransformer transformer) {
        Bitmap bitmap = BitmapUtils.createBitmap(
                transformer.getWidth(),
                transformer.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // A new ARGB_8888 bitmap starts transparent, so drawing 0x00000000 leaves it unchanged;
        // otherwise the tile is filled opaque white.
        if (transparentBackground)
            canvas.drawColor(0x00000000);
        else
            canvas.drawColor(0xffffffff);
        if (drawMap(canvas, this.mapConfig, transformer)) {
            return bitmap;
        } else {
            return null;
        }
    }

    public final TransformedMapListener createDrawer(MapConfig config, Canvas canvas) {
        // 0xff << 24 evaluates to 0xFF000000.
        return new MapDrawer(config, canvas, typeSize, 0xff << 24,
                pointLabels ? pointLabelFill : 0,
                lineLabels ? lineLabelFill : 0,
                polyLabels ? polyLabelFill : 0);
    }


    // Returns the tile at x, y and zoom z from the cache, rendering and caching it when missing.
    public synchronized Bitmap loadTile(final int x, final int y,
                                           final int z) {
        Bitmap bitmap = null;
        // The key joins the prefix, map code, tile size and a "t" when transparent, e.g.
        // "garmin_v2_abc256t". The put below builds the identical string, so the two must stay in
        // step.
        bitmap = cache.getBitmap(
                new StringBuilder().append("garmin_v2_").append(map.getCode()).append(map.getTileSize()).append((transparentBackground) ? "t" : "").toString(),
                x, y, z, map.getTileSize());
        if (bitmap == null) {
            // z is offset by the first tile's tileId; with tileId 5 and z 7, level is 2, and a z
            // outside the tile array returns null without rendering.
            int level = z- map.tiles[0].tileId;
            if(level<0 || level>=map.tiles.length) return null;
            // The corners are the tile's first and last pixels, inclusive: with tileSize 256 and x
            // = 3, the span is 768..1023.
            map.tiles[level].getProjection().pixelToLatLon(x * tileSize, y * tileSize, startCoord);
            map.tiles[level].getProjection().pixelToLatLon((x + 1) * tileSize - 1, (y + 1) * tileSize - 1, endCoord);
            // Each coordinate is multiplied by the same constant, then passed in the order top,
            // bottom, right, left expected by adjustTransformer.
            adjustTransformer(transformer, startCoord[1] * 0.017453292519943295, endCoord[1] * 0.017453292519943295, endCoord[0] * 0.017453292519943295, startCoord[0] * 0.017453292519943295);
            bitmap = renderBitmap(transformer);
            // Only successful renders are cached, so a failed tile is rendered again on the next
            // request.
            if (bitmap != null)
                cache.putBitmap(
                    new StringBuilder().append("garmin_v2_").append(map.getCode()).append(map.getTileSize()).append((transparentBackground) ? "t" : "").toString(),
                    x, y, z, bitmap);
        }
        return bitmap;

    }

    /**
     * Integer units per pixel, shifted by the detail level. A span of 5120 over 256 px gives 20;
     * detail level -1 (img_plusone) doubles it to 40, while 0 leaves 20.
     */
    public final int computeLevel(int left, int right, int width) {
        int truncateBits = (right - left) / width;
        if (mapConfig.getDetailLevel() < 0) {
            truncateBits = truncateBits << -mapConfig.getDetailLevel();
        } else {
            truncateBits = truncateBits >> mapConfig.getDetailLevel();
        }
        return truncateBits;
    }

    /**
     * The TYP file is wrapped in its own ImgFileBag and run through init and fullInit. Its length
     * is cast to int for both size arguments. An IOException is ignored and the loader object is
     * discarded.
     */
    public final void loadTypFile(String path){
        try {
            final File file = new File(path);
            ImgFileBag bag = new ImgFileBag(file, null, false);
            TypFileLoader f = new TypFileLoader("", "TYP", (int) file.length(),(int)file.length(), 0, bag);
            f.init();
            f.fullInit();
        }catch (IOException e) {

        }
    }
    /**
     * Order matters: loadPreferences sets hasTypFile before addFile decides whether to pass
     * subFileReader. The previous filesBag is replaced without being cleared. It always returns
     * true; failures surface as IOException.
     */
    public boolean openMap() throws IOException {
        ImgConstants.resetDescriptions();
        loadPreferences();
        filesBag = new ImgFilesBag(imgContext, mapConfig);
        filesBag.addFile(new File(map.getPath()), true, hasTypFile ? null : subFileReader);
        return true;
    }

    /**
     * Without openMap, filesBag is null and the resulting exception is caught here, logged, and
     * reported as false. The clipper bounds drawing to the transformer's pixel area.
     */
    public final boolean drawMap(Canvas bitmap, MapConfig mapConfig, MapTransformer transformer) {
        try {
            Rectangle r = transformer.getGarminBoundingBox();
            int left = r.x;
            int right = left + r.width;
            int top = r.y;
            int bottom = top + r.height;
            final int movementTruncateBits = computeLevel(left, right, transformer.getWidth());
            // Passed through to readMapForDrawing unchanged.
            final int ignoreSmallObjectsFlags = 1048575;
            final TransformedMapListener drawer = createDrawer(mapConfig, bitmap);
            final TransformedMapListener clipped = new ClippingMapListener(
                    0, transformer.getWidth(),
                    0, transformer.getHeight(), drawer);
            final CoordinateConverterListener coordinateConverter = new CoordinateConverterListener(transformer, clipped);
            final CoordinateConverterListener mapListener = coordinateConverter;
            filesBag.readMapForDrawing(left, right, top, bottom, movementTruncateBits, ignoreSmallObjectsFlags, mapListener);
            return true;
        } catch (Exception ignore) {
            Log.e("geoapp-->","error leyendo mapa img");
            return false;
        }
    }

    public void clearCache() {
        cache.clearCache("garmin_v2_");
    }



    /**
     * After the reset, the scale is widened by two opposite corners, (top, right) and (bottom,
     * left), so it covers the whole tile.
     */
    public final void adjustTransformer(MapTransformer transformer, double top, double bottom,
                                   double right, double left) {
        transformer.resetAutoScale();
        transformer.adjustAutoScaleFromWgs84(top, right);
        transformer.adjustAutoScaleFromWgs84(bottom, left);
    }

    public final void loadPreferences() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        pointLabels = prefs.getBoolean("img_pointlab", true);
        lineLabels = prefs.getBoolean("img_linelab", true);
        polyLabels = prefs.getBoolean("img_polylab", true);

        mapConfig.setShowPointLabel(prefs.getBoolean("poi_labels", true));
        mapConfig.setShowLineLabel(prefs.getBoolean("line_labels", true));
        mapConfig.setShowPolygonLabel(prefs.getBoolean("polygon_labels", true));
        // Only two detail levels are produced here: -1 when img_plusone is set, else 0.
        mapConfig.setDetailLevel(prefs.getBoolean("img_plusone", false) ? -1 : 0);
        mapConfig.wantAntialiasing(prefs.getBoolean("img_antialias", true));
        mapConfig.setPoiThreshold(0);
        mercator = prefs.getBoolean("img_mercator", true) || map.getSource()!=null;
        // Switches the map's projection to match the mercator setting and re-enables all tiles.
        // When the first tile's projection already matches, nothing changes.
        if(mercator && map.tiles[0].getProjection() instanceof GarminLatLonProjection){
            map.setProjection("Mercator");
            map.setAllTilesEnabled(true);
        }else if(!mercator && map.tiles[0].getProjection() instanceof ProjectedPoints){
            map.setProjection("GarminLatLon");
            map.setAllTilesEnabled(true);
        }
        typeSize = textScale * Float.parseFloat(prefs.getString("img_typesize","7f"));
        // Drops the last three characters (the extension), so "/maps/x.img" yields "/maps/x.typ",
        // then "/maps/x.TYP". A path shorter than three characters throws here.
        String szTyp = map.getPath().substring(0,map.getPath().length()-3);
        String typ1 = szTyp+"typ";
        String typ2 = szTyp+"TYP";
        if(new File(typ1).exists()){
            hasTypFile = true;
            loadTypFile(typ1);
        }else if (new File(typ2).exists()){
            hasTypFile = true;
            loadTypFile(typ2);
        }else{
            hasTypFile = false;
        }
    }
}
