/*
 * Maps projection codes and textual descriptions to MapProjection objects. createProjection
 * switches on a code equal to a position in projectionNames and builds each projection from the
 * named fields of ProjectionParams or, when values is set, from that array; several codes return
 * static instances. parseProjectionString accepts PROJ4 parameter strings, EPSG names or a
 * semicolon list of datum, projection name and seven numbers. fromSpec turns a TrackLayer's mode,
 * title and points into the values array the matching case reads.
 */
package unnamed;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;

public abstract class ProjectionRegistry {
	/**
	 * Positions are the codes createProjection switches on, so parseProjectionString turns a name
	 * straight into its case: Mercator sits at 3.
	 */
	public static final String[] projectionNames;
	static {
		projectionNames = new String[] {
		        "UNKNOWN", // 0
		        "Flat Earth", // 1
		        "UTM", // 2
		        "Mercator", // 3
		        "(SUI) Swiss Grid", // 4
		        "Latitude/Longitude", // 5
		        "(IG) Irish Grid", // 6
		        "Rijksdriehoeksmeting", // 7
		        "LambertConformalConic", // 8
		        "Transverse Mercator", // 9
		        "American Polyconic", // 10
		        "Equirectangular", // 11
		        "(A)Lambert Azimuthual Equal Area", // 12
		        "France Lambert I", // 13
		        "France Lambert II", // 14
		        "France Lambert III", // 15
		        "France Lambert IV", // 16
		        "Swedish Grid", // 17
		        "British National Grid", // 18
		        "Victoria Australia VICGRID94", // 19
		        "Victoria Australia (AMG)", // 20
		        "Montana State Plane Zone", // 21
		        "Italy Grid Zone 1", // 22
		        "Italy Grid Zone 2", // 23
		        "Victoria Australia (ISG)", // 24
		        "New Zealand Map Grid" // 25
		};
	}

	/**
	 * Returns null for a code outside 0 to 25. Cases 0, 4, 6, 7 and 13 to 25 ignore
	 * projectionParams and case 5 reads only latitudeOrigin; the rest read values when it is
	 * non-null, in the positions fromSpec fills, and the named fields otherwise. The casts need
	 * values to hold Double, Integer and Boolean objects.
	 */
	public static MapProjection createProjection(int projectionIndex, ProjectionParams projectionParams, Datum datum) {
		switch(projectionIndex) {
			case 0:
				return new FlatEarthProjection(datum);

			case 1:
				if(projectionParams.values == null) {
					return new FlatEarthProjection(datum, projectionParams.latitudeOrigin, projectionParams.centralMeridian, 0.0);
				}
				return new FlatEarthProjection(datum, (Double)projectionParams.values[0], (Double)projectionParams.values[1], (Double)projectionParams.values[2]);

			case 2:
				if(projectionParams.values == null) {
					// The zone comes from the central meridian, and a latitude origin of exactly 0
					// counts as north.
					int zone = UtmZones.utmZone(projectionParams.centralMeridian);
					boolean north = projectionParams.latitudeOrigin >= 0.0;
					return new MapLayer(datum, zone, north);
				}
				// Only entries 2 and 3, zone and hemisphere, are read; fromSpec fills 0 and 1 with
				// the ellipsoid's axis and flattening.
				return new MapLayer(datum, (Integer)projectionParams.values[2], (Boolean)projectionParams.values[3]);

			case 3:
				if(projectionParams.values == null) {
					return new MercatorProjection(datum, projectionParams.centralMeridian, projectionParams.latitudeOrigin, projectionParams.falseEasting, projectionParams.falseNorthing);

				}
				// values[0] fills the central meridian position and values[1] the latitude origin,
				// with false easting and northing fixed at 0.
				return new MercatorProjection(datum, (Double)projectionParams.values[0], (Double)projectionParams.values[1], 0.0, 0.0);

			case 4:
				return new SwissGridConverter();

			case 5:
				return new ScaleProjection(datum, projectionParams.latitudeOrigin);

			case 6:
				return TransverseMercatorProjection3.IRISH_GRID;

			case 7:
				return new RdNewProjection();

			case 8:
				if(projectionParams.values == null) {
					return new LambertConicProjection(datum, projectionParams.latitudeOrigin, projectionParams.centralMeridian, projectionParams.standardParallel1, projectionParams.standardParallel2, projectionParams.falseEasting, projectionParams.falseNorthing);
				}
				// fromSpec puts the ellipsoid in values[0], so the six numbers start at 1; unlike
				// cases 9, 10 and 12, no radian conversion is applied.
				return new LambertConicProjection(datum, (Double)projectionParams.values[1], (Double)projectionParams.values[2], (Double)projectionParams.values[3], (Double)projectionParams.values[4], (Double)projectionParams.values[5], (Double)projectionParams.values[6]);

			case 9:
				if(projectionParams.values == null) {
					// Both angles go through Math.toRadians here, as in cases 10 and 12.
					return new TransverseMercatorProjection3(datum, Math.toRadians(projectionParams.centralMeridian), Math.toRadians(projectionParams.latitudeOrigin), projectionParams.scaleFactor, projectionParams.falseEasting, projectionParams.falseNorthing);
				}
				return new TransverseMercatorProjection3(datum, Math.toRadians((Double)projectionParams.values[1]), Math.toRadians((Double)projectionParams.values[2]), (Double)projectionParams.values[3], (Double)projectionParams.values[4], (Double)projectionParams.values[5]);

			case 10:
				if(projectionParams.values == null) {
					return new PolyconicProjection(datum, Math.toRadians(projectionParams.centralMeridian), Math.toRadians(projectionParams.latitudeOrigin), projectionParams.falseEasting, projectionParams.falseNorthing);
				}
				return new PolyconicProjection(datum, Math.toRadians((Double)projectionParams.values[1]), Math.toRadians((Double)projectionParams.values[2]), (Double)projectionParams.values[3], (Double)projectionParams.values[4]);

			case 11:
				if(projectionParams.values == null) {
					return new ScaleProjection(datum, projectionParams.latitudeOrigin);
				}
				return new ScaleProjection(datum, (Double)projectionParams.values[0]);

			case 12:
				if(projectionParams.values == null) {
					return new LambertAzimuthalProjection(datum, Math.toRadians(projectionParams.centralMeridian), Math.toRadians(projectionParams.latitudeOrigin));
				}
				return new LambertAzimuthalProjection(datum, Math.toRadians((Double)projectionParams.values[1]), Math.toRadians((Double)projectionParams.values[2]));

			case 13:
				return LambertConicProjection.FRANCE_LAMBERT_I;

			case 14:
				return LambertConicProjection.FRANCE_LAMBERT_II;

			case 15:
				return LambertConicProjection.FRANCE_LAMBERT_III;

			case 16:
				return LambertConicProjection.FRANCE_LAMBERT_IV;

			case 17:
				return TransverseMercatorProjection3.SWEDISH_GRID;

			case 18:
				return TransverseMercatorProjection3.BRITISH_NATIONAL_GRID;

			case 19:
				return LambertConicProjection.VICGRID94;

			case 20:
				return TransverseMercatorProjection3.VICTORIA_AMG;

			case 21:
				return LambertConicProjection.MONTANA_STATE_PLANE;

			case 22:
				return TransverseMercatorProjection3.ITALY_ZONE_1;

			case 23:
				return TransverseMercatorProjection3.ITALY_ZONE_2;

			case 24:
				return LambertConicProjection.VICTORIA_ISG;

			case 25:
				return NzgdTransform.getInstance();
		}

		return null;
	}

	/**
	 * Returns a two-slot array that stays {null, null} when nothing can be built. For PROJ4 and
	 * EPSG input slot 0 holds the projector's projection field and slot 1 the CrsProjector; for
	 * the semicolon form slot 0 holds the Datum and slot 1 the createProjection result.
	 */
	public static Object[] parseProjectionString(String projectionString) {
		Object[] result = {null, null};
		if(projectionString.startsWith("PROJ4,")) {
			CRSFactory factory = new CRSFactory();
			// substring(6) drops the six characters of the PROJ4, prefix; the EPSG branch passes
			// the whole string, prefix included.
			CoordinateReferenceSystem system = factory.createFromParameters("noname", projectionString.substring(6));
			if(system != null) {
				CrsProjector projector = new CrsProjector(system);
				result[1] = projector;
				result[0] = projector.projection;
			}
		}
		else if(projectionString.startsWith("EPSG:")) {
			CRSFactory factory = new CRSFactory();
			CoordinateReferenceSystem system = factory.createFromName(projectionString);
			if(system != null) {
				CrsProjector projector = new CrsProjector(system);
				result[1] = projector;
				result[0] = projector.projection;
			}
		}
		else {
			// Layout: datum;projection name;latitude origin;central meridian;standard parallel
			// 1;standard parallel 2;scale factor;false easting;false northing.
			String[] parts = projectionString.split(";");
			Datum datum = DatumRegistry.parseDatum(parts[0]);
			if((datum != null) && (parts.length >= 2)) {
				int i;
				for(i = 0; i < projectionNames.length; ++i) {
					if(projectionNames[i].equals(parts[1])) {
						break;
					}
				}

				// An unknown name falls back to code 0, which createProjection builds as a
				// FlatEarthProjection on the datum.
				if(i == projectionNames.length) {
					i = 0;
				}

				ProjectionParams params = new ProjectionParams();
				params.ellipsoid = datum.getEllipsoid();
				// This form needs all nine fields, each of parts 2 to 8 a number
				// Double.parseDouble accepts.
				params.latitudeOrigin = Double.parseDouble(parts[2]);
				params.centralMeridian = Double.parseDouble(parts[3]);
				params.standardParallel1 = Double.parseDouble(parts[4]);
				params.standardParallel2 = Double.parseDouble(parts[5]);
				params.scaleFactor = Double.parseDouble(parts[6]);
				params.falseEasting = Double.parseDouble(parts[7]);
				params.falseNorthing = Double.parseDouble(parts[8]);
				result[0] = datum;
				result[1] = ProjectionRegistry.createProjection(i, params, datum);
			}
		}

		return result;
	}

	/**
	 * track.mode is passed on as the createProjection code and track.overlay as the datum, while
	 * title supplies comma-separated numbers for most modes. Modes without a branch leave values
	 * null, so their case reads the fields of a fresh ProjectionParams; a title with too few
	 * fields returns null, and a non-numeric one throws NumberFormatException.
	 */
	public static MapProjection fromSpec(TrackLayer track) {
		AbstractEllipsoid ellipsoid = track.overlay.getEllipsoid();
		ProjectionParams params = new ProjectionParams();
		if(track.mode == 2) {
			// Scanning points in order, the first with a numeric minLatitude or minLongitude
			// decides: minLatitude pairs the title zone with that point's visible flag, otherwise
			// the zone comes from minLongitude and north is maxLongitude >= 0. With no such point
			// values stays null.
			int zone = Integer.parseInt(track.title.split(",")[0]);
			int i;
			for(i = 0; i < track.points.size(); ++i) {
				if(!Double.isNaN(track.points.get(i).minLatitude)) {
					params.values = new Object[]{ellipsoid.semiMajorAxis, ellipsoid.getFlattening(), zone, track.points.get(i).visible};
					break;
				}

				if(!Double.isNaN(track.points.get(i).minLongitude)) {
					int utmZone = UtmZones.utmZone(track.points.get(i).minLongitude);
					boolean north = track.points.get(i).maxLongitude >= 0.0 ? true : false;
					params.values = new Object[]{ellipsoid.semiMajorAxis, ellipsoid.getFlattening(), utmZone, north};
					break;
				}
			}
		}
		else if(track.mode == 8) {
			// Six numbers, stored in title order at values[1] to values[6], the positions case 8
			// reads as latitude origin, central meridian, both standard parallels, false easting
			// and false northing.
			String[] parts = track.title.split(",");
			if(parts.length < 6) {
				return null;
			}
			params.values = new Object[7];
			params.values[0] = ellipsoid;
			double value2 = Double.parseDouble(parts[2]);
			double value3 = Double.parseDouble(parts[3]);
			double value1 = Double.parseDouble(parts[1]);
			double value0 = Double.parseDouble(parts[0]);
			double value4 = Double.parseDouble(parts[4]);
			double value5 = Double.parseDouble(parts[5]);
			params.values[1] = value0;
			params.values[2] = value1;
			params.values[3] = value2;
			params.values[4] = value3;
			params.values[5] = value4;
			params.values[6] = value5;
		}
		else if(track.mode == 12) {
			String[] parts = track.title.split(",");
			// Exactly two numbers, which case 12 reads as central meridian and latitude origin.
			if(parts.length != 2) {
				return null;
			}

			params.values = new Object[3];
			params.values[0] = ellipsoid;
			double value0 = Double.parseDouble(parts[0]);
			double value1 = Double.parseDouble(parts[1]);
			params.values[1] = value0;
			params.values[2] = value1;
		}
		else if(track.mode == 9) {
			String[] parts = track.title.split(",");
			// Five numbers at values[1] to values[5], which case 9 reads as central meridian,
			// latitude origin, scale factor, false easting and false northing.
			if(parts.length < 5) {
				return null;
			}
			params.values = new Object[6];
			params.values[0] = ellipsoid;
			double value2 = Double.parseDouble(parts[2]);
			double value0 = Double.parseDouble(parts[0]);
			double value1 = Double.parseDouble(parts[1]);
			double value3 = Double.parseDouble(parts[3]);
			double value4 = Double.parseDouble(parts[4]);
			params.values[1] = value0;
			params.values[2] = value1;
			params.values[3] = value2;
			params.values[4] = value3;
			params.values[5] = value4;
		}
		else if(track.mode == 10) {
			String[] parts = track.title.split(",");
			if(parts.length < 3) {
				return null;
			}

			// Three numbers: the first becomes the central meridian, the latitude origin is fixed
			// at 0.0, and the other two fill false easting and northing for case 10.
			params.values = new Object[5];
			params.values[0] = ellipsoid;
			double value0 = Double.parseDouble(parts[0]);
			double value1 = Double.parseDouble(parts[1]);
			double value2 = Double.parseDouble(parts[2]);
			params.values[1] = value0;
			params.values[2] = 0.0;
			params.values[3] = value1;
			params.values[4] = value2;
		}
		else if(track.mode == 1) {
			// Takes the first two points with a numeric minLongitude; the first one's maxLongitude
			// and minLongitude fill the positions case 1 reads as latitude origin and central
			// meridian.
			int i = 0;
			TrackPoint[] points = new TrackPoint[2];
			while(i < track.points.size()) {
				if(!Double.isNaN(track.points.get(i).minLongitude)) {
					if(points[0] != null) {
						points[1] = track.points.get(i);
						break;
					}
					points[0] = track.points.get(i);
				}

				++i;
			}
			// The third value is the difference of two GeoMath.bearing results between the same
			// two points.
			// With fewer than two such points, values stays null and the default fields are used.
			if(points[1] != null) {
				params.values = new Object[]{points[0].maxLongitude, points[0].minLongitude, GeoMath.bearing(points[0].speed, points[0].bearing, points[1].speed, points[1].bearing) - GeoMath.bearing(points[0].maxLongitude, points[0].minLongitude, points[1].maxLongitude, points[1].minLongitude)};
			}
		}
		else if(track.mode == 11) {
			params = new ProjectionParams();
			// The whole title is one number, the value case 11 passes to ScaleProjection.
			params.values = new Object[]{Double.parseDouble(track.title)};
		}
		else if(track.mode == 3) {
			params = new ProjectionParams();
			params.values = new Object[2];
			// A null title leaves the central meridian at 0.0; values[1] fills the latitude origin
			// position.
			double centralMeridian = 0.0;
			if(track.title != null) {
				centralMeridian = Double.parseDouble(track.title);
			}

			params.values[0] = centralMeridian;
			params.values[1] = 0.0;
		}

		return ProjectionRegistry.createProjection(track.mode, params, track.overlay);
	}
}
