/*
 * Writes a track as a GeoJSON FeatureCollection file: waypoints become Point features, segments
 * with more than one point become LineStrings, and showArea segments become Polygons whose holes
 * are the excluded segments directly after them. getPoints and getTimestamps each read one segment
 * and release its read lock in finally, so every read takes and frees the lock separately. Any
 * failure while building or writing posts an error message and returns false.
 */
package unnamed;

import com.github.filosganga.geogson.gson.FeatureCollectionAdapter;
import com.github.filosganga.geogson.gson.GeometryAdapterFactory;
import com.github.filosganga.geogson.model.Feature;
import com.github.filosganga.geogson.model.FeatureCollection;
import com.github.filosganga.geogson.model.LineString;
import com.github.filosganga.geogson.model.LinearRing;
import com.github.filosganga.geogson.model.Point;
import com.github.filosganga.geogson.model.Polygon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonWriter;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class GeoJsonExporter {

	/**
	 * Coordinates are passed as longitude, latitude, altitude, the axis order GeoJSON positions
	 * use.
	 */
	public static List getPoints(TrackPath trackPath) {
		ArrayList ret = new ArrayList<Point>();
		try {
			for (TrackPoint2 tp : trackPath.readPoints()) {
				ret.add(Point.from(tp.longitude, tp.latitude, tp.altitude));
			}
		} finally {
			trackPath.releaseReadLock();
		}
		return ret;
	}

	public static boolean writeGeoJson(String fileDir, Track trk) {
		String geoFile = fileDir + trk.buildFileName(".geojson");
		JsonWriter writer = null;
		try {
			trk.setSourcePath(geoFile);
			List<Feature> features = new java.util.ArrayList<Feature>();

			for (Waypoint wp : trk.getWaypoints()) {
				Point p = Point.from(wp.longitude, wp.latitude, wp.altitude);
				Feature.Builder ftb = Feature.builder().withGeometry(p);
				// Negative waypoint ids are treated as unset, and the feature is written without
				// an id.
				if (wp.id >= 0) ftb.withId(String.valueOf(wp.id));
				ftb.withProperty("name", new JsonPrimitive(wp.getName() != null ? wp.getName() : "")).withProperty("description", new JsonPrimitive(wp.getDescription() != null ? wp.getDescription() : ""));
				// Stored as the number returned by getTime(), not as a formatted date; left out without a date.
				if (wp.date != null) ftb.withProperty("utctimestamp", new JsonPrimitive(wp.date.getTime()));
				features.add(ftb.build());
			}

			int segs = trk.getSegments().size();
			for (int i = 0; i < segs; i++) {
				TrackPath trkPath = trk.getSegments().get(i);
				if (trkPath.size() > 1) {
					String name = trkPath.getName();
					String desc = trkPath.getDescription();
					List points = getPoints(trkPath);
					// Read for every exported segment, though only LineString features use it;
					// polygons carry no timestamps.
					JsonArray timestamps = getTimestamps(trkPath);
					if (trkPath.showArea) {
						LinearRing exterior = LinearRing.of(points);
						List<LinearRing> interior = new ArrayList<LinearRing>();
						// the excluded segments that follow become the polygon's holes
						for (int j = i + 1; j < segs; j++) {
							trkPath = trk.getSegments().get(j);
							if (!trkPath.excluded) {
								break;
							}
							interior.add(LinearRing.of(getPoints(trkPath)));
							// Advancing i marks each hole as consumed, so the outer loop resumes
							// after it: with segments A (showArea), B and C (excluded) and D, A
							// gets holes B and C, and the next index handled is D's.
							i++;
						}
						Polygon p = Polygon.of(exterior, interior);

						features.add(Feature.builder().withGeometry(p)
								.withProperty("name", new JsonPrimitive(name != null ? name : ""))
								.withProperty("description", new JsonPrimitive(desc != null ? desc : ""))
								.build());
						continue;
					}
					// Timestamps go in as an array in point order, read from the same segment as
					// the coordinates.
					LineString l = LineString.of(points);
					features.add(Feature.builder().withGeometry(l)
							.withProperty("name", new JsonPrimitive(name != null ? name : ""))
							.withProperty("description", new JsonPrimitive(desc != null ? desc : ""))
							.withProperty("utctimestamp", timestamps)
							.build());
				}
			}
			FeatureCollection geoJson = new FeatureCollection(features);
			FileOutputStream stream = new FileOutputStream(geoFile);
			writer = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
			writer.setIndent("  ");
			Gson gS = new GsonBuilder()
					.setPrettyPrinting()
					.registerTypeAdapterFactory(new GeometryAdapterFactory())
					.create();
			FeatureCollectionAdapter featAdapter = new FeatureCollectionAdapter(gS);
			featAdapter.write(writer, geoJson);
			// Closing and nulling the writer here keeps the finally block from closing it a second
			// time; the media scan only runs after the file is complete.
			writer.close();
			writer = null;
			FileUtils.scanMedia(new File(geoFile), Aplicacion.instance);
		} catch (Exception e) {
			// Any exception, including I/O and serialisation errors, is reported with its message,
			// or "GeoJson" when it has none, and turned into a false result.
			Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_file, e.getMessage() != null ? e.getMessage() : "GeoJson"), 0, 3);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e1) {
				}
			}
		}
		return true;
	}

	public static JsonArray getTimestamps(TrackPath trackPath) {
		JsonArray ret = new JsonArray();
		try {
			for (TrackPoint2 tp : trackPath.readPoints()) {
				ret.add(tp.time);
			}
		} finally {
			trackPath.releaseReadLock();
		}
		return ret;
	}
}
