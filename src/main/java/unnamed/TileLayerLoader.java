/*
 * Parses vector-tile layers from a stream and replays each feature into one shared TileCanvas,
 * which is then handed to the TileCallback. load stores the sink and scale and walks every shape
 * of every layer. loadFeature resets the canvas, fills its attribute buffer, and adds lines,
 * points or polygon rings according to the geometry type. It calls sink.onTile once for each
 * feature of a handled type. Polygons may be simplified at zooms MIN_ZOOM_SCALE to MAX_ZOOM_SCALE,
 * and because renderer and sink are reused for every feature, calls must not overlap.
 */
package unnamed;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public class TileLayerLoader implements Parser2 {
    public final String layerName;
    public static int MIN_ZOOM_SCALE = 8;
    public static int MAX_ZOOM_SCALE = 11;

    public final GeometryFactory layerStyle;
    public final TileCanvas renderer;
    public TileCallback sink;
    public float scale;

    public TileLayerLoader(String layerName) {
        this.layerName = layerName;
        this.layerStyle = new GeometryFactory();
        this.renderer = new TileCanvas();
        this.renderer.precision = 5;
    }


    @Override
    public boolean load(TileKey tileKey, TileCallback sink, InputStream is) {
        this.sink = sink;
        // Vertices are divided by scale, mapping 0..4096 onto 0..MAX_TILE_SIZE. For example, if
        // MAX_TILE_SIZE were 512, scale is 8 and x 4096 becomes 512.
        scale =  4096f / TileKey.MAX_TILE_SIZE;
        for (MvtLayer layer : LayerReader.read(is, this.layerStyle, new MapResultCodec(), LayerReader.UTF8).getLayers()) {
            for (GeometryBase gm : layer.getShapes()) {
                loadFeature(layer.getName(), gm, (Map) gm.getUserData(), tileKey.zoom);
            }
        }
        return true;
    }

    public final void loadFeature(String name, GeometryBase gm, Map tags, int zoom) {
        // Clearing first keeps vertices and attributes from the previous feature out of this one.
        renderer.reset();
        renderer.buffer.clear();
        this.addAttributes(tags, name);
        boolean spline = false;
        if (renderer.buffer.size() == 0) return;
        // Each branch opens a part with beginLine, beginPoint or beginPolygon before adding
        // vertices. Other geometry types leave spline false, so nothing is sent.
        if (gm instanceof SplinePolynomial) {
            renderer.beginLine();
            this.addPoints(gm.getPoints(), false);
            spline = true;
        } else if (gm instanceof CompositeSplineInterpolator) {
            CompositeInterpolatorBase mls = (CompositeSplineInterpolator) gm;
            for (int i = 0; i < mls.getCount(); ++i) {
                renderer.beginLine();
                this.addPoints(mls.getChild(i).getPoints(), false);
            }
            spline = true;
        } else if (gm instanceof ShapePoint) {
            addPointFeature((ShapePoint) gm);
            spline = true;
        } else if (gm instanceof MultiPoint3) {
            MultiPoint3 mp = (MultiPoint3) gm;
            for (int i = 0; i < mp.getCount(); ++i) {
                addPointFeature((ShapePoint) mp.getChild(i));
            }
            spline = true;
        } else if (gm instanceof Polygon3) {
            // simplifyGeometry runs after addAttributes because it checks the filled attribute
            // buffer.
            Polygon3 pl = (Polygon3) this.simplifyGeometry(gm, zoom);
            addPolygonFeature(pl);
            spline = true;
        } else if (gm instanceof MultiPolygon3) {
            MultiPolygon3 mpl = (MultiPolygon3) gm;
            for (int i = 0; i < mpl.getCount(); ++i) {
                Polygon3 pl = (Polygon3) this.simplifyGeometry(mpl.getChild(i), zoom);
                addPolygonFeature(pl);
            }
            spline = true;
        }
        if (spline) {
            // The same renderer object is passed every time, and the next loadFeature resets its
            // contents.
            sink.onTile(renderer);
        }
    }

    public final void addAttributes(Map tags, String layer) {
        // Copies tags into the buffer after a layer attribute. Keys starting with name are never
        // copied as is: "name" is kept as a fallback, keys of length 5 or 6 are dropped, and
        // longer keys count only when the text after the fifth character equals layerName. For
        // example, with layerName "de", "name_de" becomes the name attribute.
        boolean hasName = false;
        String deName = null;
        renderer.buffer.add(new Attribute("layer", layer));
        for (Map.Entry ent : (Set<Map.Entry>) tags.entrySet()) {
            String k = (String) ent.getKey();
            Object o = ent.getValue();
            // Non-string values go through String.valueOf, so a null value becomes the text
            // "null".
            String v = (o instanceof String) ? (String) o : String.valueOf(o);
            if (k.startsWith("name")) {
                if (k.length() == 4) {
                    deName = v;
                } else if (k.length() >= 7) {
                    String l = k.substring(5);
                    if (layerName.equals(l)) {
                        renderer.buffer.add(new Attribute("name", v, false));
                        hasName = true;
                    }
                }
            } else {
                renderer.buffer.add(new Attribute(k, v));
            }
        }
        // The plain name is used only when no matching suffixed name was added.
        if (!hasName && deName != null) {
            renderer.buffer.add(new Attribute("name", deName, false));
        }
    }

    public final void addPoints(PlanarPoint[] coords, boolean isPolygon) {
        // Polygon rings skip their last coordinate. An empty ring gives len -1 and adds nothing.
        int len = isPolygon ? coords.length - 1 : coords.length;
        for (int i = 0; i < len; i++) {
            PlanarPoint c = coords[i];
            renderer.addVertex((float) c.x / scale, (float) c.y / scale);
        }
    }

    public final void addPointFeature(ShapePoint p) {
        renderer.beginPoint();
        this.addPoints(p.getPoints(), false);
    }

    public final void addPolygonFeature(Polygon3 pl) {
        renderer.beginPolygon();
        this.addPoints(pl.getOuterRing().getPoints(), true);
        for (int i = 0; i < pl.getHoleCount(); ++i) {
            renderer.beginRing();
            this.addPoints(pl.getHole(i).getPoints(), true);
        }
    }

    public final GeometryBase simplifyGeometry(GeometryBase gm, int zoom) {
        int s = DisplayOptions2.hiddenCount;
        // Simplifies only when hiddenCount is positive, zoom lies within
        // MIN_ZOOM_SCALE..MAX_ZOOM_SCALE, and the buffer does not contain
        // DisplayOptions2.hiddenIds. The tolerance is hiddenCount * 10, so 3 gives 30.
        if (s > 0 && zoom >= MIN_ZOOM_SCALE && zoom <= MAX_ZOOM_SCALE && !renderer.buffer.contains(DisplayOptions2.hiddenIds)) {
            int min = s * 10;
            return Simplifier.simplify(gm, min);
        } else {
            return gm;
        }
    }
}
