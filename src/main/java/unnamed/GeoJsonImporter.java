/*
 * Imports GeoJSON text into a Track. importTrack reads the stream as UTF-8, and parseGeoJson
 * returns the first of FeatureCollection, Feature, Geometry or Positions that Gson decodes without
 * throwing. The result flows through addFeatureCollection, addFeature and the recursive
 * addGeometry down to addLineSegment and addWaypoint; each line or ring starts a new segment.
 * Several steps read track.getCurrent() right after adding geometry, so they rely on it being the
 * segment just started. Feature properties supply the name, description, id, primitive key/value
 * overlays and "utctimestamp" times. When requested, a "messages" table then splits the latest
 * path into styled segments, and finishTrack sets the name and date.
 */
package unnamed;

import com.github.filosganga.geogson.gson.GeometryAdapterFactory;
import com.github.filosganga.geogson.model.AbstractGeometry;
import com.github.filosganga.geogson.model.Feature;
import com.github.filosganga.geogson.model.FeatureCollection;
import com.github.filosganga.geogson.model.Geometry;
import com.github.filosganga.geogson.model.GeometryCollection;
import com.github.filosganga.geogson.model.LineString;
import com.github.filosganga.geogson.model.LinearRing;
import com.github.filosganga.geogson.model.MultiLineString;
import com.github.filosganga.geogson.model.MultiPoint;
import com.github.filosganga.geogson.model.MultiPolygon;
import com.github.filosganga.geogson.model.Point;
import com.github.filosganga.geogson.model.Polygon;
import com.github.filosganga.geogson.model.positions.LinearPositions;
import com.github.filosganga.geogson.model.positions.Positions;
import com.github.filosganga.geogson.model.positions.SinglePosition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GeoJsonImporter {


    /**
     * Splits the current path into segments by runs of equal road style. messages is a table whose
     * row 0 holds column names, and WayTags, Latitude, Longitude and Distance must all be present.
     * Without them, a current path of at least two points is copied whole into one segment with
     * the style of empty tags. A non-array, or a table with only a header, does nothing. A
     * coordinate cell that is not an integer throws NumberFormatException out of this method.
     */
    public static void parseMessageSegments(Track track, JsonElement messagesElement) {
        if (messagesElement instanceof JsonArray messages) {
            if (messages.size() > 1) {

                JsonArray fila1 = (JsonArray) messages.get(0);

                int wayTagsIndex = -1, distanceIndex = -1, latIndex = -1, lonIndex = -1;
                for (int j = 0; j < fila1.size(); j++) {
                    String colName = fila1.get(j).getAsString();
                    if ("WayTags".equals(colName)) {
                        wayTagsIndex = j;
                    } else if ("Longitude".equals(colName)) {
                        lonIndex = j;
                    } else if ("Latitude".equals(colName)) {
                        latIndex = j;
                    } else if ("Distance".equals(colName)) {
                        distanceIndex = j;
                    }
                }
                // initSearch is the start index of the next segment in points, and segPoint is
                // where the next point search begins.
                int initSearch = 0;
                final List<TrackPath> segmentPaths = new ArrayList<>();
                final List<TrackPoint2> points = track.getCurrent().getPoints();
                RoadStyle style = null;
                if (wayTagsIndex > -1 && distanceIndex > -1 && latIndex > -1 && lonIndex > -1) {
                    int tam = messages.size();
                    int segPoint = 0;
                    // lastTam is the last row index. The merge loop below stops before it, so the
                    // final row is always handled in a pass of its own.
                    int lastTam = tam - 1;
                    int lastP = points.size() - 1;
                    for (int i = 1; i < tam; i++) {
                        JsonArray currentRow = (JsonArray) messages.get(i);
                        String wayTag = currentRow.getAsJsonArray().get(wayTagsIndex).getAsString();
                        if (wayTag == null) wayTag = "";
                        style = RoadStyle.parseOsmTags(wayTag);
                        // Skips over following rows whose tags parse to the same style, so
                        // currentRow ends as the last row of the run and its coordinates mark
                        // where the segment ends.
                        int j = i + 1;
                        while (j < lastTam) {
                            JsonArray row = (JsonArray) messages.get(j);
                            String wt = row.get(wayTagsIndex).getAsString();
                            if (wt == null) wt = "";
                            if (style.sameAs(RoadStyle.parseOsmTags(wt))) {
                                i++;
                                currentRow = row;
                            } else break;
                            j++;
                        }
                        // Coordinates are integers in millionths of a degree, so "45500000" gives
                        // 45.5. The 0.00001 tolerance below therefore allows a difference of 10
                        // units on each axis.
                        double lat = Integer.parseInt(currentRow.get(latIndex).getAsString())/1e6;
                        double lon = Integer.parseInt(currentRow.get(lonIndex).getAsString())/1e6;
                        int p;
                        boolean found = false;
                        for (p = segPoint; p <= lastP; p++) {
                            TrackPoint2 point = points.get(p);
                            // A point matches when both axes are within tolerance. On the final
                            // row, the last track point matches whatever its distance.
                            if (i == lastTam && p == lastP || (Math.abs(lat - point.latitude) < 0.00001 && Math.abs(lon - point.longitude) < 0.00001)) {
                                // Takes points initSearch to p - 1 as they are, plus a new point
                                // built from p's fields, so the segment ends on the matched point.
                                // A run that yields fewer than two points creates no segment but
                                // still moves the boundary.
                                List<TrackPoint2> subPoints = new ArrayList<>(points.subList(initSearch, p));
                                subPoints.add(new TrackPoint2(point.longitude, point.latitude, point.altitude, point.time));
                                p++;
                                if (subPoints.size()>1) {
                                    TrackPath segmentPath = new TrackPath(track);
                                    segmentPath.setName(Aplicacion.instance.getString(R.string.segmento));
                                    segmentPath.setPoints(subPoints);
                                    segmentPath.setDescription(style.describe());
                                    segmentPath.style = style;
                                    segmentPaths.add(segmentPath);
                                }
                                found = true;
                                break;
                            }
                        }
                        // After a match, the matched point becomes the first point of the next
                        // segment (initSearch = p - 1) and the search resumes just past it. With
                        // no match, the next row searches again from the previous boundary.
                        if (found) {
                            initSearch = p - 1;
                            segPoint = p;
                        } else segPoint = initSearch;
                    }
                } else initSearch = 0;
                // The points after the last boundary form a final segment. It uses the last row's
                // style, or the empty-tag style when no row was read.
                if (initSearch < points.size()-1) {
                    List<TrackPoint2> subPoints = new ArrayList<>(points.subList(initSearch, points.size()));
                    if (subPoints.size()>1) {
                        TrackPath segmentPath = new TrackPath(track);
                        segmentPath.setName(Aplicacion.instance.getString(R.string.segmento));
                        segmentPath.setPoints(subPoints);
                        if (style==null) style = RoadStyle.parseOsmTags("");
                        segmentPath.style = style;
                        segmentPath.setDescription(style.describe());
                        segmentPaths.add(segmentPath);
                    }
                }
                if (!segmentPaths.isEmpty()) track.addSegments(segmentPaths);
            }
        }
    }

    /**
     * Starts a new segment on the track and fills it with one TrackPoint2 per coordinate, passing
     * the previous point (null for the first) to each constructor. A point's time is the timestamp
     * at the same index, or 0 when the list is null or shorter. A non-finite altitude becomes 0,
     * and overlays are set on the path only when non-null.
     */
    public final void addLineSegment(Track track,List<SinglePosition> coordinates, List<Long> timestamps, String pathName, String description, List<MediaOpener> overlays) {
        TrackPath path = track.startNewSegment();
        path.setName(pathName);
        path.setDescription(description);

        // Convertir coordinates a Points
        List<TrackPoint2> points = new ArrayList<>();
        TrackPoint2 prev = null;

        for (int i = 0; i < coordinates.size(); i++) {
            SinglePosition coord = coordinates.get(i);
            float alt = (float) coord.alt();

            // Obtener tiempo si hay timestamps
            long time = 0;
            if (timestamps != null && timestamps.size() > i) {
                time = timestamps.get(i);
            }

            TrackPoint2 point = new TrackPoint2(coord.lon(), coord.lat(), Float.isFinite(alt) ? alt : 0, time, prev);
            points.add(point);
            prev = point;
        }

        // Establecer los puntos en el path
        path.setPoints(points);

        if (overlays != null) path.setOverlays(overlays);
    }
    /**
     * Adds one GeoPhoto waypoint at the point's position. Its altitude is 0 when non-finite, and
     * time is read as epoch milliseconds into a Date.
     */
    public final void addWaypoint(Track track, Point point, String name, String description, long time, List<MediaOpener> overlays) {
        // Convertir altitud
        float alt = (float) point.alt();
        Waypoint waypoint = new GeoPhoto(track,0,0,point.lon(),point.lat(), Float.isFinite(alt) ? alt : 0,new Date(time),0,name,description);
        track.getWaypoints().add(waypoint);
        if (overlays != null) waypoint.setOverlays(overlays);
    }
    /**
     * Always returns a Track. A read failure returns it empty, without finishTrack or setLoaded. A
     * parse or conversion failure keeps whatever was added before the exception, and the track is
     * still finished and marked loaded.
     */
    public Track importTrack(String path, InputStream is, boolean messagesInDescription) {
        Track track = new Track("",new Date());
        track.sourcePath=path;
        String geojsonString = null;
        try {
            // Leer el contenido del stream
            geojsonString = readStream(is);
        } catch (Exception e) {
            // Manejar error de lectura del stream
            return track;
        } finally {
            // The stream is closed here whether reading worked or not, so callers must not reuse
            // is afterwards.
            try {
                is.close();
            } catch (IOException e) {
                // Ignorar error al cerrar el stream
            }
        }

        if (geojsonString == null) {
            return track;
        }

        try {
            // Parsear el GeoJSON
            Object parsed = parseGeoJson(geojsonString);
            if (parsed instanceof FeatureCollection) {
                addFeatureCollection(track,(FeatureCollection) parsed,messagesInDescription);
            } else if (parsed instanceof Feature) {
                addFeature(track,(Feature) parsed,messagesInDescription);
            } else if (parsed instanceof Geometry) {
                addGeometry(track,(Geometry) parsed, null, null, null,null);
            } else if (parsed != null) {// Si es Positions
                // Bare positions go to addPositions, which adds nothing, so such input leaves the
                // track without segments or waypoints.
                addPositions(track,(Positions) parsed);
            }

        } catch (Exception e) {
            // Ignorar error de parseo del GeoJSON
        }
        finishTrack(track,path);
        track.setLoaded(true);
        return track;
    }

    /**
     * A track with no segments, including one holding only waypoints, is passed to
     * TrackImport.setTrackNameFromPath. The date becomes the last point's time only when that time
     * is positive, so points stored with time 0 keep the creation date.
     */
    public final void finishTrack(Track track,String name) {
        if (track.getSegments().isEmpty()) {
            TrackImport.setTrackNameFromPath(track,name);
        }
        TrackPoint2 last = track.getLastPoint();
        if (last!=null && last.time>0) track.setDate(new Date(last.time));
    }

    /**
     * Parsea un String GeoJSON y devuelve el objeto correspondiente
     */
    public Object parseGeoJson(String geoJsonString) {

        try {

            // Registering GeometryAdapterFactory lets Gson build the geogson model types, and the
            // same Gson instance serves all four attempts.
            Gson gson = new GsonBuilder().registerTypeAdapterFactory(new GeometryAdapterFactory()).create();

            try {
                // The first attempt that returns without throwing is the result, even when it
                // returns null. A later type is only tried after an exception.
                FeatureCollection featureCollection = gson.fromJson(geoJsonString, FeatureCollection.class);
                return featureCollection;
            } catch (Exception e) {
                // No es FeatureCollection, probar con Feature
            }

            try {
                Feature feature = gson.fromJson(geoJsonString, Feature.class);
                return feature;
            } catch (Exception e) {
                // No es Feature, probar con Geometry
            }

            try {
                Geometry geometry = gson.fromJson(geoJsonString, Geometry.class);
                return geometry;
            } catch (Exception e) {
                // No es Geometry, probar con Positions
            }

            try {
                Positions positions = gson.fromJson(geoJsonString, Positions.class);
                return positions;
            } catch (Exception e) {
                // Si ninguno funciona, devolver null
            }

        } catch (Exception e) {
            // Ignorar error al crear el parser
        }

        return null;
    }

    /**
     * Lee un InputStream y lo convierte a String
     */
    public String readStream(InputStream is) {
        // Lines are rejoined with \n, so CRLF endings become LF and a trailing newline is dropped.
        // The whole stream is held in memory as one String.
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));
    }

    // ========== MÉTODOS DE CONVERSIÓN ==========

    /**
     * Añade la geometría de un Feature al track
     * Incluye información de id, name y description
     */
    public final void addFeature(Track track,Feature feature, boolean messagesInDescription) {

        // Extraer información del feature
        Map<String, JsonElement> properties = feature.properties();
        String featureId = null;

        if (feature.id().isPresent()) {
            featureId = feature.id().get();
        }
        // When present, the id becomes the first overlay, shown as "id ↣ " followed by its value.
        List<MediaOpener> overlays = new ArrayList<>();
        if (featureId!=null) {
            overlays.add(new MediaOpener(MediaOpener.MediaType.KEY_VALUE, "id ↣ " + featureId,0));
        }

        // Buscar name y description en properties
        String name = "";
        String description = "";

        // name and description are read as strings. Any other key with a primitive value becomes a
        // key/value overlay in property order, while arrays, objects and JSON null are skipped. A
        // value that getAsString rejects is ignored, and the earlier value is kept.
        for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
            String key = entry.getKey();
            try {
                switch (key) {
                    case "name":
                        name = entry.getValue().getAsString();
                        break;
                    case "description":
                        description = entry.getValue().getAsString();
                        break;
                    default:
                        JsonElement el = entry.getValue();
                        if (el==null || !el.isJsonPrimitive()) continue;
                        overlays.add(new MediaOpener(MediaOpener.MediaType.KEY_VALUE, key + " ↣ " + entry.getValue().getAsString(),0));
                        break;
                }
            } catch (Exception e) {
                // Ignorar error
            }
        }

        // Si no hay name en properties, usar el ID
        if ((name==null || name.isEmpty()) && featureId !=null && !featureId.isEmpty()) {
            name = featureId;
        }

        // Usar el método existente de conversión de geometría
        addGeometry(track,feature.geometry(), name, description, properties.get("utctimestamp"), overlays);
        // Must run after addGeometry, because the messages table splits track.getCurrent(). That
        // is the path most recently started on the track, not necessarily one from this feature.
        if (messagesInDescription) parseMessageSegments(track,properties.get("messages"));
    }

    /**
     * Añade cada Feature del FeatureCollection por separado
     */
    public final void addFeatureCollection(Track track,FeatureCollection featureCollection, boolean messagesInDescription) {
        // Features are added in order into the same track, so the segments, waypoints and overlays
        // of each one accumulate.
        for (Feature feature : featureCollection.features()) {
            addFeature(track,feature,messagesInDescription);
        }
    }

    /**
     * Método principal de conversión que maneja todos los tipos de Geometry
     */
    public final void addGeometry(Track track,Geometry geometry, String trackName, String description, JsonElement timestamp, List<MediaOpener> overlays) {
        // Usar switch para determinar el tipo y llamar al método correspondiente
        switch (geometry.type()) {
            case POINT:
                Point point = (Point) geometry;
                // A non-numeric primitive timestamp throws here; arrays, objects and nulls give 0.
                addWaypoint(track,point, trackName != null ? trackName : "", description != null ? description : "", timestamp != null && timestamp.isJsonPrimitive() ? timestamp.getAsLong() : 0, overlays);
                break;

            case MULTI_POINT:
                MultiPoint multiPoint = (MultiPoint) geometry;
                int pointIndex = 0;
                for (Point point1 : multiPoint.points()) {
                    // Every point in the group shares the same name and description; an array
                    // timestamp gives each point its own entry.
                    JsonElement pointTime = timestamp instanceof JsonArray && ((JsonArray) timestamp).size() > pointIndex ? ((JsonArray) timestamp).get(pointIndex) : timestamp;
                    pointIndex++;
                    // Each point gets null overlays; the group's overlays are added to the track
                    // once, after all points.
                    addGeometry(track,point1, trackName, description, pointTime, null);
                }
                if (overlays!=null) track.addOverlays(overlays);
                break;

            case LINE_STRING:
                LineString lineString = (LineString) geometry;
                Positions positions = lineString.positions();
                List<Long> timestamps = new ArrayList<>();
                // Only an array timestamp gives per-point times. A non-numeric element throws,
                // which stops this and all later geometry of the import.
                if (timestamp instanceof JsonArray) {
                    for (int i = 0; i < ((JsonArray) timestamp).size(); i++) {
                        timestamps.add(((JsonArray) timestamp).get(i).getAsLong());
                    }
                }
                addLineSegment(track,((LinearPositions) positions).children(), timestamps, trackName != null ? trackName : "", description != null ? description : "", overlays);
                break;

            case MULTI_LINE_STRING:
                MultiLineString multiLineString = (MultiLineString) geometry;
                for (LineString lineString1 : multiLineString.lineStrings()) {
                    // Every line receives the same timestamp, so an array timestamp starts again
                    // at index 0 for each line.
                    addGeometry(track,lineString1, trackName, description, timestamp, null);
                }
                if (overlays!=null) track.addOverlays(overlays);
                break;

            case LINEAR_RING:
                LinearRing linearRing = (LinearRing) geometry;
                Positions ringPositions = linearRing.positions();
                List<SinglePosition> ringCoordinates = ((LinearPositions) ringPositions).children();

                // An empty ring adds no segment and drops its overlays. A ring never uses
                // timestamps, so its points have time 0.
                if (!ringCoordinates.isEmpty()) {
                    // Añadir el anillo como un segmento cerrado
                    addLineSegment(track,ringCoordinates, null, trackName != null ? trackName : "", description != null ? description : "",overlays);
                    // getCurrent() is the segment addLineSegment just started; it is marked
                    // showArea and closedLoop and given the default track color and width.
                    final TrackPath trackPath = track.getCurrent();
                    trackPath.showArea = true;
                    trackPath.closedLoop = true;
                    trackPath.lineColor = Aplicacion.instance.settings.defaultTrackColor;
                    trackPath.lineWidth = Aplicacion.instance.settings.defaultTrackWidth;
                }
                break;

            case POLYGON:
                Polygon polygon = (Polygon) geometry;
                // Primero el perímetro exterior
                final AbstractGeometry up = polygon.perimeter();
                // The perimeter goes through addGeometry, so its own type decides how it is
                // handled. The segment it starts is then restyled as the outer outline.
                if (up.size()>0) {
                    addGeometry(track,up, trackName, description, timestamp, null);
                    final TrackPath upPath = track.getCurrent();
                    upPath.clipToOthers = true;
                    upPath.showArea = true;
                    upPath.closedLoop = true;
                    upPath.lineColor = Aplicacion.instance.settings.defaultTrackColor;
                    upPath.lineWidth = Aplicacion.instance.settings.defaultTrackWidth;
                    upPath.colorIndex = 0x55202020;
                    // Luego los agujeros (holes)
                    for (LinearRing hole : polygon.holes()) {
                        // The outer path turns on fillEnabled only when at least one hole is
                        // non-empty. Each hole's own path is marked excluded.
                        if (hole.size()>0) {
                            upPath.fillEnabled = true;
                            addGeometry(track, hole, trackName, description, timestamp, null);
                            TrackPath downPath = track.getCurrent();
                            downPath.excluded = true;
                            downPath.showArea = true;
                            downPath.closedLoop = true;
                        }
                    }
                }
                // An empty perimeter skips the holes as well, but the overlays are still added to
                // the track.
                if (overlays!=null) track.addOverlays(overlays);
                break;

            case MULTI_POLYGON:
                MultiPolygon multiPolygon = (MultiPolygon) geometry;
                for (Polygon polygon1 : multiPolygon.polygons()) {
                    // Each polygon becomes its own outer path with its holes, and the shared
                    // overlays attach to the track once, after all polygons.
                    addGeometry(track,polygon1, trackName, description, timestamp, null);
                }
                if (overlays!=null) track.addOverlays(overlays);
                break;

            case GEOMETRY_COLLECTION:
                GeometryCollection geometryCollection = (GeometryCollection) geometry;
                for (Geometry geom : geometryCollection.getGeometries()) {
                    addGeometry(track,geom, trackName, description, timestamp, null);
                }
                if (overlays!=null) track.addOverlays(overlays);
                break;

            default :
                break;
        }
    }

    public final void addPositions(Track track,Positions positions) {
        // Las posiciones sueltas no se importan
    }

}
