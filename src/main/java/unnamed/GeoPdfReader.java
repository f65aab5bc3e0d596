/*
 * Reads map georeferencing from the first page of a PDF and returns it as a GeoPdfInfo holding a
 * coordinate reference system, a page-to-map transform and four geographic page corners.
 * readGeoPdf first searches the whole object graph for an LGIDict entry: findGeoReference feeds
 * each of its dictionaries to readGeoReference, which builds a transform from a CTM or from
 * Registration points (solveTriangles, with fitTransform for fewer than three points) and a CRS
 * from WKT or Projection fields (buildProjection, findEllipsoid), keeping the candidate with the
 * larger neatline. The page corners are then inverse-projected through that transform and CRS. If
 * that path fails, readGeoPdf looks for a VP array: findGeoDict picks the viewport with the
 * largest BBox and hands its GEO Measure dictionary to readLgiDict, which reads the CRS from EPSG
 * or WKT and places the corners from GPTS and LPTS. Failure on both paths ends in an exception.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.obrenix.proj4j.ProjCoordinate;
import org.obrenix.proj4j.datum.Ellipsoid;
import org.obrenix.proj4j.wkt.Wkt;

/**
 * Holds no instance state, so every method works only on its arguments and the static name
 * constants.
 */
public class GeoPdfReader {
  /**
   * Name keys matched against dictionary entries by findValue, readLgiDict and findGeoDict.
   */
  public final static PdfName KEY_GCS = PdfName.of("GCS");
  public final static PdfName KEY_GPTS = PdfName.of("GPTS");
  public final static PdfName KEY_LPTS = PdfName.of("LPTS");
  public final static PdfName KEY_GEO = PdfName.of("GEO");
  public final static PdfName KEY_MEASURE = PdfName.of("Measure");
  public final static PdfName KEY_VP = PdfName.of("VP");
  public final static PdfName KEY_WKT = PdfName.of("WKT");
  public final static PdfName KEY_EPSG = PdfName.of("EPSG");
  public final static PdfName KEY_LGIDICT = PdfName.of("LGIDict");



  /**
   * Expands a two-point registration through MapCalibrator.computeCornerPair and then solves the
   * expanded set. TrackPoint fields are used as plain slots here: speed and bearing carry the
   * pixel position, minLatitude and maxLatitude the two map coordinates. Expects
   * mapCal.pixelPoints and mapCal.mapPoints to have at least two columns. On success it replaces
   * both point arrays in mapCal and sets its transform; otherwise it returns false.
   */
  public static boolean fitTransform(GeoPdfInfo mapCal, float w, float h) {
    // only two registration points: derive further points from them, then solve as usual

    TrackPoint[] tps = new TrackPoint[2];
    tps[0] = new TrackPoint();
    tps[1] = new TrackPoint();

    // The pixel y is stored flipped as h - y; for example, with h = 100 a point at y = 30 is
    // stored as 70. The copy-back loop below applies the same flip, so the original orientation is
    // restored.
    tps[0].speed = (float) mapCal.pixelPoints[0][0];
    tps[0].bearing = h - (float) mapCal.pixelPoints[1][0];
    tps[1].speed = (float) mapCal.pixelPoints[0][1];
    tps[1].bearing = h - (float) mapCal.pixelPoints[1][1];
    // The first map coordinate goes into minLatitude and the second into maxLatitude, for each of
    // the two points.
    tps[0].minLatitude = (float) mapCal.mapPoints[0][0];
    tps[0].maxLatitude = (float) mapCal.mapPoints[1][0];
    tps[1].minLatitude = (float) mapCal.mapPoints[0][1];
    tps[1].maxLatitude = (float) mapCal.mapPoints[1][1];

    // Any exception raised while expanding or solving is turned into a false result rather than
    // passed to the caller.
    try {
      tps = MapCalibrator.computeCornerPair(tps, w, h);
      // Fewer than two expanded points cannot be fitted, and mapCal is returned untouched.
      if (tps.length < 2)
        return false;

      // Fresh arrays sized to the expanded count replace the caller's registration points, so
      // mapCal afterwards holds the derived set.
      mapCal.mapPoints = new double[2][tps.length];
      mapCal.pixelPoints = new double[2][tps.length];
      for (int i = 0; i < tps.length; i++) {
        mapCal.pixelPoints[0][i] = tps[i].speed;
        mapCal.pixelPoints[1][i] = h - tps[i].bearing;
        mapCal.mapPoints[0][i] = tps[i].minLatitude;
        mapCal.mapPoints[1][i] = tps[i].maxLatitude;
      }

      // solveTriangles picks its triangle set from the new column count.
      return solveTriangles(mapCal, w, h);
    } catch (Exception ex) {
      return false;
    }
  }


  /**
   * Fits an affine map mapX = a*px + b*py + c, mapY = d*px + e*py + f exactly through three
   * registration points. Three points give one triangle and four give three. Five or more give
   * nine triangles, all built from the first five points, so later points are not read. Triangles
   * are tried in order, and the first one whose two 3x3 systems both solve sets mapCal.transform.
   */
  public static boolean solveTriangles(GeoPdfInfo mapCal, float w, float h) {
    int[][] triangles;
    int npoints = mapCal.pixelPoints[0].length;
    if (npoints == 3) triangles = new int[][]{{0, 1, 2}};
    else if (npoints == 4) triangles = new int[][]{{0, 1, 2}, {0, 1, 3}, {1, 2, 3}};
    else
      triangles = new int[][]{{0, 1, 2}, {0, 1, 3}, {0, 1, 4}, {0, 2, 3}, {0, 2, 4}, {1, 2, 3}, {1, 2, 4}, {1, 3, 4}, {2, 3, 4}};

    // With fewer than three points no triangle exists, so fitTransform derives extra points and
    // calls back into this method.
    if (npoints < 3) {
      return fitTransform(mapCal, w, h);
    }

    // the first triangle whose systems can be solved gives the affine pixel to map transform
    for (int[] tri : triangles) {
      // coordsL collects the first map coordinate of the triangle's three vertices and coordsR the
      // second; coordsX and coordsY receive the solved coefficients.
      double[] coordsL = new double[3];
      double[] coordsR = new double[3];
      double[] coordsX = new double[]{0.0, 0.0, 0.0};
      double[] coordsY = new double[]{0.0, 0.0, 0.0};
      coordsL[0] = mapCal.mapPoints[0][tri[0]];
      coordsL[1] = mapCal.mapPoints[0][tri[1]];
      coordsL[2] = mapCal.mapPoints[0][tri[2]];
      coordsR[0] = mapCal.mapPoints[1][tri[0]];
      coordsR[1] = mapCal.mapPoints[1][tri[1]];
      coordsR[2] = mapCal.mapPoints[1][tri[2]];

      // Each row is [px, py, 1], so solving stx * [a, b, c] = coordsL yields the coefficients of
      // the first map coordinate. sty holds the same rows in its own array, so the second solve
      // shares no matrix with the first.
      double[][] stx = {
          {mapCal.pixelPoints[0][tri[0]], mapCal.pixelPoints[1][tri[0]], 1},
          {mapCal.pixelPoints[0][tri[1]], mapCal.pixelPoints[1][tri[1]], 1},
          {mapCal.pixelPoints[0][tri[2]], mapCal.pixelPoints[1][tri[2]], 1}
      };
      double[][] sty = {
          {mapCal.pixelPoints[0][tri[0]], mapCal.pixelPoints[1][tri[0]], 1},
          {mapCal.pixelPoints[0][tri[1]], mapCal.pixelPoints[1][tri[1]], 1},
          {mapCal.pixelPoints[0][tri[2]], mapCal.pixelPoints[1][tri[2]], 1}
      };

      // A new solver is made for each triangle.
      final LinearSolver solver = new LinearSolver();

      // The second system is solved only if the first succeeds, and if either fails the next
      // triangle is tried.
      if (solver.solve(stx, coordsL, coordsX, 3) && solver.solve(sty, coordsR, coordsY, 3)) {
        // Row 0 produces the first map coordinate and row 1 the second. For example,
        // {{2,0,5},{0,3,1}} sends pixel (10, 4) to (25, 13), as computed in applyTransform.
        mapCal.transform = new double[2][3];
        mapCal.transform[0][0] = coordsX[0];
        mapCal.transform[0][1] = coordsX[1];
        mapCal.transform[0][2] = coordsX[2];
        mapCal.transform[1][0] = coordsY[0];
        mapCal.transform[1][1] = coordsY[1];
        mapCal.transform[1][2] = coordsY[2];
        // prepare is called after each newly set transform; readGeoReference does the same after
        // reading a CTM.
        mapCal.prepare();
        return true;
      }
    }

    // No triangle solved, so any earlier transform in mapCal is left in place.
    return false;
  }


  /**
   * Builds a candidate calibration from one LGI dictionary and returns it. It returns the previous
   * result mapCal instead when the candidate's neatline area is smaller, or when no transform or
   * CRS can be built. findGeoReference chains calls through this return value, so the largest
   * neatline seen so far wins.
   */
  public final GeoPdfInfo readGeoReference(PdfDictionary tmpDict, GeoPdfInfo mapCal, float w, float h) {

    GeoPdfInfo tmpCal = new GeoPdfInfo();

    // dx and dy collect the minimum x and y of the neatline, and x0 and y0 the maximum. Because x0
    // and y0 start at 0, their maxima never drop below zero, and x0 > 0 later signals that a
    // polygon neatline with some positive x was read.
    float dx = Float.MAX_VALUE, x0 = 0f, dy = Float.MAX_VALUE, y0 = 0f;
    CosBase neatLine = tmpDict.getItem("Neatline");
    if (neatLine instanceof PdfArray a) {

      int n = a.size();
      // A four-number neatline is read as left, bottom, right, top. Only its area is computed
      // here; dx through y0 keep their start values, so no bounds are recorded for it later.
      if (n == 4) {
        float left = Float.parseFloat(a.getString(0));
        float bottom = Float.parseFloat(a.getString(1));

        tmpCal.area = Math.abs((Float.parseFloat(a.getString(2)) - left) * (Float.parseFloat(a.getString(3)) - bottom));
      } else {
        // Otherwise the array is a list of x, y vertex pairs, reduced to its bounding box. For
        // example, (0,0) (100,0) (100,50) (0,50) gives dx=0, dy=0, x0=100, y0=50 and an area of
        // 5000.
        for (int i = 0; i < n; i += 2) {
          float x = Float.parseFloat(a.getString(i));
          float y = Float.parseFloat(a.getString(i + 1));

          if (x < dx) dx = x;
          if (y < dy) dy = y;

          if (x > x0) x0 = x;
          if (y > y0) y0 = y;
        }

        tmpCal.area = Math.abs((x0 - dx) * (y0 - dy));
      }

      // This comparison runs only when a Neatline array exists, so a candidate without one is
      // never rejected here.
      if (mapCal != null && tmpCal.area < mapCal.area) return mapCal;// keep the larger one
    }


    // A CTM takes precedence over Registration points. Its six numbers follow the PDF matrix order
    // a b c d e f, giving mapX = a*x + c*y + e and mapY = b*x + d*y + f.
    CosBase ctm = tmpDict.getItem("CTM");
    if (ctm != null) {
      PdfArray a = (PdfArray) ctm;
      // A CTM of any other length leaves the transform unset, and processing continues with the
      // projection.
      if (a.size() == 6) {
        tmpCal.transform = new double[2][3];
        tmpCal.transform[0][0] = Double.parseDouble((a.getString(0)));
        tmpCal.transform[1][0] = Double.parseDouble((a.getString(1)));
        tmpCal.transform[0][1] = Double.parseDouble((a.getString(2)));
        tmpCal.transform[1][1] = Double.parseDouble((a.getString(3)));
        tmpCal.transform[0][2] = Double.parseDouble((a.getString(4)));
        tmpCal.transform[1][2] = Double.parseDouble((a.getString(5)));
        tmpCal.prepare();
      }
    } else {
      // Each Registration entry is an array [pixelX, pixelY, mapX, mapY].
      CosBase regs = tmpDict.getItem("Registration");
      if (regs == null) {
        return mapCal;// can not find reference!
      }

      PdfArray c = (PdfArray) regs;
      int points = c.size();
      tmpCal.pixelPoints = new double[2][points];
      tmpCal.mapPoints = new double[2][points];
      for (int i = 0; i < points; i++) {
        PdfArray a = (PdfArray) c.getItem(i);
        tmpCal.pixelPoints[0][i] = Double.parseDouble(a.getString(0));
        tmpCal.pixelPoints[1][i] = Double.parseDouble(a.getString(1));
        tmpCal.mapPoints[0][i] = Double.parseDouble(a.getString(2));
        tmpCal.mapPoints[1][i] = Double.parseDouble(a.getString(3));
      }

      // Zero or one registration point allows no fit, so the previous result is kept.
      if (points <= 1) {
        return mapCal;// can not find reference!
      }

      // Two points reach fitTransform through solveTriangles; three or more are solved directly.
      if (!solveTriangles(tmpCal, w, h))
        return mapCal;// can not find reference!
    }


    // The CRS comes from a WKT string when one parses, and otherwise from the ProjectionType and
    // Datum entries.
    CosBase projection = tmpDict.getItem("Projection");
    if (projection != null) {
      PdfDictionary d = (PdfDictionary) projection;
      CoordinateReferenceSystem projectionCRS = null;


      CosBase wkt = d.getItem("WKT");
      if (wkt != null) {
        // A WKT that Wkt.parse cannot turn into parameters leaves projectionCRS null, so the
        // field-based branch below is tried.
        Wkt.PROJ4PARAM projParams = Wkt.parse((((PdfString) wkt).getValue()));
        if (projParams != null) {

          final String proj = projParams.toProj4Params();
          projectionCRS = (new CRSFactory()).createFromParameters("noname", proj);
        }
      }

      // ProjectionType selects the projection family in buildProjection.
      if (projectionCRS == null) {
        String projType = ((PdfString) d.getItem("ProjectionType")).getValue();

        CosBase data = d.getItem("Datum");
        // A Datum given as a string is mapped to proj4 parameters by name in buildProjection. A
        // Datum given as a dictionary is described by its ellipsoid and an optional shift.
        if (data instanceof PdfString) {
          projectionCRS = buildProjection(projType, ((PdfString) data).getValue(), null, d);
        } else if (data instanceof PdfDictionary pd) {

          Ellipsoid ellipsoid = null;
          CosBase el = pd.getItem("Ellipsoid");
          // The Ellipsoid is either a two-letter code resolved by findEllipsoid or a dictionary of
          // axes. Missing axis values there default to "0".
          if (el instanceof PdfString) {
            ellipsoid = findEllipsoid(((PdfString) el).getValue());
          } else {
            double a0 = Double.parseDouble(getStringOrDefault((PdfDictionary) el, "SemiMajorAxis", "0"));
            double b0 = Double.parseDouble(getStringOrDefault((PdfDictionary) el, "SemiMinorAxis", "0"));
            double rf = Double.parseDouble(getStringOrDefault((PdfDictionary) el, "InvFlattening", "0"));
            ellipsoid = new Ellipsoid("noname", a0, b0, rf, "noname");
          }

          String dat = null;
          // An ellipsoid code unknown to findEllipsoid leaves the CRS null, and the candidate is
          // then dropped.
          if (ellipsoid != null) {
            CosBase towgs84 = pd.getItem("ToWGS84");
            // The seven ToWGS84 values default to "0" when absent and are joined with commas. For
            // example, only dx = 1 gives "+towgs84=1.0,0.0,0.0,0.0,0.0,0.0,0.0".
            if (towgs84 instanceof PdfDictionary) {
              double dX = Double.parseDouble(getStringOrDefault((PdfDictionary) towgs84, "dx", "0"));
              double dY = Double.parseDouble(getStringOrDefault((PdfDictionary) towgs84, "dy", "0"));
              double dZ = Double.parseDouble(getStringOrDefault((PdfDictionary) towgs84, "dz", "0"));
              double rx = Double.parseDouble(getStringOrDefault((PdfDictionary) towgs84, "rx", "0"));
              double ry = Double.parseDouble(getStringOrDefault((PdfDictionary) towgs84, "ry", "0"));
              double rz = Double.parseDouble(getStringOrDefault((PdfDictionary) towgs84, "rz", "0"));
              double sf = Double.parseDouble(getStringOrDefault((PdfDictionary) towgs84, "sf", "0"));

              dat = " +a=" + ellipsoid.getA() + " +b=" + ellipsoid.getB() + " +towgs84=";
              dat += dX + "," + dY + "," + dZ + "," + rx + "," + ry + "," + rz + "," + sf;
              projectionCRS = buildProjection(projType, null, dat, d);

            } else {
              // A ToWGS84 string is appended verbatim; any other type adds no shift.
              dat = " +a=" + ellipsoid.getA() + " +b=" + ellipsoid.getB();
              if (towgs84 instanceof PdfString)
                dat += " +towgs84=" + ((PdfString) towgs84).getValue();
              projectionCRS = buildProjection(projType, null, dat, d);
            }
          }

        }
      }

      // This stays null when neither the WKT nor the field description produced a CRS.
      tmpCal.crs = projectionCRS;
    }

    // A solved transform without a CRS is useless to the caller, so the earlier result is
    // returned.
    if (tmpCal.crs == null) return mapCal;// can not find reference!

    // Bounds are recorded only for a polygon neatline whose box is narrower or shorter than the
    // page. For example, on a 612 wide page a neatline 500 wide qualifies.
    if (x0 > 0) {
      if (x0 - dx < w || y0 - dy < h) {

        tmpCal.hasBounds = true;
        // The bounds are stored in page units as [minX, minY, maxX, maxY]; findGeoReference
        // converts them after the corners are known.
        tmpCal.bounds = new double[]{dx, dy, x0, y0};

      }
    }

    return tmpCal;
  }

  /**
   * Swaps the geographic pair (minLongitude, maxLongitude) and the pixel pair (speed, bearing) of
   * two corners; minLatitude and maxLatitude stay in place.
   */
  public final void swapCorners(TrackPoint p1, TrackPoint p2) {
    double x = p1.minLongitude;
    p1.minLongitude = p2.minLongitude;
    p2.minLongitude = x;
    double y = p1.maxLongitude;
    p1.maxLongitude = p2.maxLongitude;
    p2.maxLongitude = y;
    float z = p1.speed;
    p1.speed = p2.speed;
    p2.speed = z;
    z = p1.bearing;
    p1.bearing = p2.bearing;
    p2.bearing = z;
  }

  /**
   * Assembles a proj4 parameter string and creates a CRS from it, returning null for an unknown
   * projection type, an unsupported unit, or missing datum parameters. A non-null datumName
   * replaces projParams with the parameters for that name. Units must be ft, deg or m in any case
   * and are emitted lower-cased.
   */
  public final CoordinateReferenceSystem buildProjection(String projType, String datumName, String projParams,
                                                         PdfDictionary d) {

    if (datumName != null) {
      if (datumName.equals("WE") || datumName.equals("WGE") || datumName.equals("GDS"))
        projParams = " +datum=WGS84";
      else if (datumName.equals("NAR") || datumName.startsWith("NAR-"))
        projParams = " +datum=NAD83";
      else if (datumName.equals("NAS") || datumName.startsWith("NAS-"))
        projParams = " +datum=NAD27";
      else if (datumName.equals("CGE"))
        projParams = " +datum=CARTHAGE";
      else if (datumName.equals("IRL"))
        projParams = " +datum=IRE65";
      else if (datumName.startsWith("OGB"))
        projParams = " +datum=OSGB36";
      else if (datumName.equals("GEO"))
        projParams = " +a=" + Ellipsoid.INTL.getA() + " +b=" + Ellipsoid.INTL.getB() +
            " +towgs84=59.47,-5.04,187.44,-0.470,0.100,-1.024,-4.5993";
    }
    // A datumName that matches none of the names above leaves projParams as passed, and with a
    // null value no CRS is built.
    if (projParams == null) return null;


    StringBuilder prj = new StringBuilder();
    // Hemisphere defaults to "N"; any other value counts as southern, and only the UT case reads
    // it.
    boolean isnor = "N".equals(getStringOrDefault(d, "Hemisphere", "N"));//N Northern; S Southern
    String units = getStringOrDefault(d, "Units", "M");
    // only metres, feet and degrees are supported
    units = units.toLowerCase();
    // The unit check runs before the switch, so an unsupported unit rejects every projection type,
    // geographic ones included.
    if (units.equals("ft") || units.equals("deg") || units.equals("m")) {
    } else return null;

    switch (projType) {
      case "GEODETIC":
      case "GEOGRAPHIC":
        // Geographic types carry no unit or projection fields. For example, " +datum=WGS84" yields
        // "+proj=longlat  +datum=WGS84 no_defs".
        prj.append("+proj=longlat ").append(projParams).append(" no_defs");
        return (new CRSFactory()).createFromParameters(null, prj.toString());

      case "LE":
        // Missing Lambert fields default to "0", and the scale factor defaults to "1".
        String pr1 = getStringOrDefault(d, "StandardParallelOne", "0");
        String pr2 = getStringOrDefault(d, "StandardParallelTwo", "0");
        String pro = getStringOrDefault(d, "OriginLatitude", "0");
        String cm = getStringOrDefault(d, "CentralMeridian", "0");
        String fe = getStringOrDefault(d, "FalseEasting", "0");
        String fn = getStringOrDefault(d, "FalseNorthing", "0");
        String sf = getStringOrDefault(d, "ScaleFactor", "1");

        prj.append("+proj=lcc").append(" +lon_0=").append(cm)
            .append(" +lat_0=").append(pro)
            .append(" +lat_1=").append(pr1)
            .append(" +lat_2=").append(pr2)
            .append(" +k=").append(sf)
            .append(" +x_0=").append(fe)
            .append(" +y_0=").append(fn)
            .append(projParams)
            .append(" +units=").append(units)
            .append(" no_defs");

        return (new CRSFactory()).createFromParameters(null, prj.toString());

      // Mercator reads the same fields as the Lambert case except the two standard parallels.
      case "MC":
        pro = getStringOrDefault(d, "OriginLatitude", "0");
        cm = getStringOrDefault(d, "CentralMeridian", "0");
        sf = getStringOrDefault(d, "ScaleFactor", "1");
        fe = getStringOrDefault(d, "FalseEasting", "0");
        fn = getStringOrDefault(d, "FalseNorthing", "0");

        prj.append("+proj=merc").append(" +lon_0=").append(cm)
            .append(" +lat_0=").append(pro)
            .append(" +k=").append(sf)
            .append(" +x_0=").append(fe)
            .append(" +y_0=").append(fn)
            .append(projParams)
            .append(" +units=").append(units)
            .append(" no_defs");
        return (new CRSFactory()).createFromParameters(null, prj.toString());

      // Transverse Mercator takes the same five fields as the Mercator case.
      case "TC":
        pro = getStringOrDefault(d, "OriginLatitude", "0");
        cm = getStringOrDefault(d, "CentralMeridian", "0");
        sf = getStringOrDefault(d, "ScaleFactor", "1");
        fe = getStringOrDefault(d, "FalseEasting", "0");
        fn = getStringOrDefault(d, "FalseNorthing", "0");

        prj.append("+proj=tmerc").append(" +lon_0=").append(cm)
            .append(" +lat_0=").append(pro)
            .append(" +k=").append(sf)
            .append(" +x_0=").append(fe)
            .append(" +y_0=").append(fn)
            .append(projParams)
            .append(" +units=").append(units)
            .append(" no_defs");
        return (new CRSFactory()).createFromParameters(null, prj.toString());

      case "UT":
        // For example, Zone 33 with Hemisphere "S", " +datum=WGS84" and units m gives "+proj=utm
        // +zone=33 +south +datum=WGS84 +units=m no_defs".
        String zn = getStringOrDefault(d, "Zone", "0");
        prj.append("+proj=utm +zone=").append(zn)
            .append(isnor ? " " : " +south")
            .append(projParams)
            .append(" +units=").append(units)
            .append(" no_defs");
        return (new CRSFactory()).createFromParameters(null, prj.toString());

    }


    // Any other ProjectionType value is not handled.
    return null;
  }

  /**
   * Maps a two-letter ellipsoid code to a proj4j constant, returning null for any other code.
   */
  public final Ellipsoid findEllipsoid(String v) {
    switch (v) {
      case "WE":
        return Ellipsoid.WGS84;
      case "WD":
        return Ellipsoid.WGS72;
      case "RF":
        return Ellipsoid.GRS80;
      case "CC":
        return Ellipsoid.CLARKE_1866;
      case "CD":
        return Ellipsoid.CLARKE_1880;
      case "AA":
        return Ellipsoid.AIRY;
      case "AM":
        return Ellipsoid.MOD_AIRY;
      case "AN":
        return Ellipsoid.AUST_SA;
      case "BR":
        return Ellipsoid.BESSEL;
      case "BN":
        return Ellipsoid.BESS_NAM;
      case "EA":
        return Ellipsoid.EVEREST;
      case "ED":
        return Ellipsoid.EVRTS69;
      case "EE":
        return Ellipsoid.EVRST48;
      case "EC":
        return Ellipsoid.EVRST56;
      case "HE":
        return Ellipsoid.HELMERT;
      case "HO":
        return Ellipsoid.HOUGH;
      case "KA":
        return Ellipsoid.KRASSOVSKY;
    }
    return null;
  }


  /**
   * Depth-first search from cosBase for the first value stored under key, looking through arrays
   * and dictionaries and resolving CosObject references on the way. A dictionary's own entry is
   * checked before its values are searched, and array items are searched in order. Returns null
   * when nothing matches. The set c collects visited objects so reference cycles end.
   */
  public final CosBase findValue(CosBase cosBase, PdfName key, HashSet c) {
    if (cosBase instanceof CosObject)
      cosBase = ((CosObject) cosBase).getObject();
    // The node is marked before its children are searched, so a child pointing back to it is
    // skipped.
    c.add(cosBase);

    CosBase found = null;
    if (cosBase instanceof PdfArray) {
      final PdfArray array = (PdfArray) cosBase;
      final int size = array.size();
      for (int i = 0; i < size; i++) {
        CosBase item = array.getAt(i);
        if (item instanceof CosObject)
          item = ((CosObject) item).getObject();
        if (!c.contains(item))
          found = findValue(item, key, c);
        if (found != null)
          return found;
      }
      // No item held the key, so the result is null.
      return found;
    }

    if (cosBase instanceof PdfDictionary) {
      PdfDictionary d = (PdfDictionary) cosBase;
      // A direct entry wins over any match deeper in the same dictionary.
      found = d.getItem(key);
      if (found == null) {

        for (CosBase v : d.getValues()) {
          if (v instanceof CosObject)
            v = ((CosObject) v).getObject();
          if (!c.contains(v))
            found = findValue(v, key, c);
          if (found != null)
            return found;
        }
      }
    }
    return found;
  }

  /**
   * Runs readGeoReference over every dictionary value of an LGIDict dictionary or array, chaining
   * the results. It then requires a CRS and computes the four page corners in screen orientation:
   * corner0 top-left, corner2 top-right, corner3 bottom-right, corner1 bottom-left. speed and
   * bearing hold screen x and y; minLongitude and maxLongitude hold the second and first outputs
   * of inverseProject2.
   */
  public final GeoPdfInfo findGeoReference(CosBase geo, float width, float height) throws Exception {
    GeoPdfInfo geoPdfInfo = null;
    if (geo instanceof PdfDictionary)
    {
      // The raw entry type matches the untyped set the dictionary returns; only the values are
      // used.
      for (Map.Entry entry : ((Set<Map.Entry>) ((PdfDictionary) geo).entrySet())) {
        CosBase value = (CosBase) entry.getValue();
        if (value instanceof CosObject) {
          value = ((CosObject) value).getObject();
        }
        if (value instanceof PdfDictionary) {
          geoPdfInfo = readGeoReference((PdfDictionary) value, geoPdfInfo, width, height);
        }
      }
    } else if (geo instanceof PdfArray) {
      for (CosBase value : ((PdfArray) geo)) {
        if (value instanceof CosObject)
          value = ((CosObject) value).getObject();
        if (value instanceof PdfDictionary) {
          geoPdfInfo = readGeoReference((PdfDictionary) value, geoPdfInfo, width, height);
        }
      }
    }

    // Reached when no dictionary yielded any result.
    if (geoPdfInfo == null)
      throw new Exception("GEOPDF can not find LGIDICT info!");

    if (geoPdfInfo.crs == null)
      throw new Exception("GEOPDF can not MATCH PROJECTION info!");

    // One projector serves all four corner computations.
    final CrsProjector crsMap = new CrsProjector(geoPdfInfo.crs);
    // page y runs downwards, PDF y upwards
    double[] tmp = inverseProject2(0, height, null, geoPdfInfo, crsMap);
    // The first call allocates tmp, and each later call refills it, so every corner copies its
    // values before the next call.
    geoPdfInfo.corner0.speed = 0;
    geoPdfInfo.corner0.bearing = 0;
    geoPdfInfo.corner0.minLongitude = tmp[1];
    geoPdfInfo.corner0.maxLongitude = tmp[0];

    // PDF (width, height) is the screen top-right corner.
    inverseProject2(width, height, tmp, geoPdfInfo, crsMap);
    geoPdfInfo.corner2.speed = width;
    geoPdfInfo.corner2.bearing = 0;
    geoPdfInfo.corner2.minLongitude = tmp[1];
    geoPdfInfo.corner2.maxLongitude = tmp[0];

    // PDF (width, 0) is the screen bottom-right corner.
    inverseProject2(width, 0, tmp, geoPdfInfo, crsMap);
    geoPdfInfo.corner3.speed = width;
    geoPdfInfo.corner3.bearing = height;
    geoPdfInfo.corner3.minLongitude = tmp[1];
    geoPdfInfo.corner3.maxLongitude = tmp[0];

    inverseProject2(0, 0, tmp, geoPdfInfo, crsMap);
    geoPdfInfo.corner1.speed = 0;
    geoPdfInfo.corner1.bearing = height;
    geoPdfInfo.corner1.minLongitude = tmp[1];
    geoPdfInfo.corner1.maxLongitude = tmp[0];

    // The neatline box in PDF units is converted to geographic bounds through a system built from
    // three of the corners.
    if (geoPdfInfo.hasBounds) {

      // Each corner is passed as {maxLongitude, minLongitude}, which restores the output order of
      // inverseProject2.
      final BaseTrack crp = new ProjectedCoordinateSystem(width, height,
          new double[]{geoPdfInfo.corner0.maxLongitude, geoPdfInfo.corner0.minLongitude},
          new double[]{geoPdfInfo.corner2.maxLongitude, geoPdfInfo.corner2.minLongitude},
          new double[]{geoPdfInfo.corner1.maxLongitude, geoPdfInfo.corner1.minLongitude},
          geoPdfInfo.crs
      );

      final double[] b0 = new double[2], b1 = new double[2];
      // Both conversions read the page-unit bounds, so they must run before any element of bounds
      // is overwritten. The y values are flipped as height - y and truncated to int.
      crp.pixelToLatLon((int) geoPdfInfo.bounds[0], (int) (height - geoPdfInfo.bounds[1]), b0);
      crp.pixelToLatLon((int) geoPdfInfo.bounds[2], (int) (height - geoPdfInfo.bounds[3]), b1);

      // Slots 0 and 1 take the smaller and larger first output component; slots 2 and 3 take the
      // second component from b0 and b1.
      geoPdfInfo.bounds[1] = Math.max(b0[0], b1[0]);
      geoPdfInfo.bounds[3] = b1[1];
      geoPdfInfo.bounds[0] = Math.min(b0[0], b1[0]);
      geoPdfInfo.bounds[2] = b0[1];

    }

    return geoPdfInfo;
  }


  /**
   * Reads a GEO measure dictionary of a viewport. GCS yields the CRS from an EPSG code found
   * anywhere beneath it, or else from WKT. GPTS holds four geographic pairs, and LPTS holds the
   * matching unit-square positions inside the viewport edges deltaX..deltaX2 and deltaY..deltaY2.
   * Returns null when GCS is not a dictionary, no CRS can be made, or the fitted calibration
   * throws.
   */
  public final GeoPdfInfo readLgiDict(final PdfDictionary geoDict, final float width, final float height,
                                      final float deltaX,
                                      final float deltaY, final float deltaX2, final float deltaY2) {

    GeoPdfInfo mapCal = new GeoPdfInfo();

    CosBase gcs = geoDict.getItem(KEY_GCS);
    if (gcs instanceof PdfDictionary) {// parse only EPSG and WKT codes

      // mbr becomes true when any LPTS value is neither exactly 0 nor exactly 1, which forces the
      // fitted path below.
      boolean mbr = false;
      CosBase base = findValue(gcs, KEY_EPSG, new HashSet());
      if (base instanceof PdfInteger) {
        // usually ok, elsewhere use WKT
        mapCal.crs = (new CRSFactory()).createFromName("EPSG:" + ((PdfInteger) base).getValue());
      }

      if (mapCal.crs == null) {
        base = findValue(gcs, KEY_WKT, new HashSet());
        if (base instanceof PdfString) {

          Wkt.PROJ4PARAM projParams = Wkt.parse((((PdfString) base).getValue()));
          // A WKT that cannot be parsed ends the read with null.
          if (projParams == null)
            return null;

          final String proj = projParams.toProj4Params();
          if (proj != null)
            mapCal.crs = (new CRSFactory()).createFromParameters("noname", proj);

          if (mapCal.crs == null)
            return null;

        } else
          return null;
      }

      // GPTS values fill a fixed eight-slot array of four coordinate pairs; with fewer entries the
      // remaining slots stay 0.
      CosBase gpts = geoDict.getItem(KEY_GPTS);
      if (gpts instanceof PdfArray) {
        PdfArray array = (PdfArray) gpts;
        int n = array.size();
        mapCal.gpts = new double[8];

        PdfReal pdfInt;
        for (int i = 0; i < n; i++) {
          pdfInt = (PdfReal) array.getItem(i);
          mapCal.gpts[i] = pdfInt.getValue();
        }
      }

      CosBase lpts = geoDict.getItem(KEY_LPTS);
      if (lpts instanceof PdfArray) {
        PdfArray array = (PdfArray) lpts;
        int n = array.size();
        // LPTS values fill eight slots the same way, converted through float.
        mapCal.lpts = new double[8];

        PdfReal pdfInt;
        for (int i = 0; i < n; i++) {
          pdfInt = (PdfReal) array.getItem(i);
          mapCal.lpts[i] = pdfInt.floatValue();
          if (mapCal.lpts[i] == 0 || mapCal.lpts[i] == 1) {
          } else {
            mbr = true;
          }
        }
      }

      // Without LPTS this default list is used; only its first eight entries are read below.
      if (mapCal.lpts == null) mapCal.lpts = new double[]{0.0, 1.0, 0d, 0d, 1.0, 0d, 1.0, 1.0, 1.0, 0.0};

      // Each corner interpolates between the viewport edges with x = deltaX*(1-u) + deltaX2*u and
      // y = deltaY*v + deltaY2*(1-v). For example, deltaX 10, deltaX2 110 and u 0.25 give x = 35,
      // while deltaY 20, deltaY2 220 and v 0.25 give y = 170.
      mapCal.corner0.speed = (float) ((deltaX * (1.0 - mapCal.lpts[2])) + deltaX2 * (mapCal.lpts[2]));
      mapCal.corner0.bearing = (float) ((deltaY * (mapCal.lpts[3])) + deltaY2 * (1.0 - mapCal.lpts[3]));
      // The even GPTS slot goes to maxLongitude and the odd slot to minLongitude. Pair 1 belongs
      // to corner0, pair 2 to corner2, pair 0 to corner1 and pair 3 to corner3.
      mapCal.corner0.maxLongitude = mapCal.gpts[2];
      mapCal.corner0.minLongitude = mapCal.gpts[3];


      mapCal.corner2.speed = (float) ((deltaX * (1.0 - mapCal.lpts[4])) + deltaX2 * (mapCal.lpts[4]));
      mapCal.corner2.bearing = (float) ((deltaY * (mapCal.lpts[5])) + deltaY2 * (1.0 - mapCal.lpts[5]));
      mapCal.corner2.maxLongitude = mapCal.gpts[4];
      mapCal.corner2.minLongitude = mapCal.gpts[5];


      mapCal.corner1.speed = (float) ((deltaX * (1.0 - mapCal.lpts[0])) + deltaX2 * (mapCal.lpts[0]));
      mapCal.corner1.bearing = (float) ((deltaY * (mapCal.lpts[1])) + deltaY2 * (1.0 - mapCal.lpts[1]));
      mapCal.corner1.maxLongitude = mapCal.gpts[0];
      mapCal.corner1.minLongitude = mapCal.gpts[1];


      mapCal.corner3.speed = (float) ((deltaX * (1.0 - mapCal.lpts[6])) + deltaX2 * (mapCal.lpts[6]));
      mapCal.corner3.bearing = (float) ((deltaY * (mapCal.lpts[7])) + deltaY2 * (1.0 - mapCal.lpts[7]));
      mapCal.corner3.maxLongitude = mapCal.gpts[6];
      mapCal.corner3.minLongitude = mapCal.gpts[7];


      // The arguments line up with the parameters of the same names.
      sortCorners(mapCal.corner0, mapCal.corner2, mapCal.corner1, mapCal.corner3);


      // The viewport counts as inset when both its x and y edges lie within the page, unless it
      // spans exactly the full width and height. For example, on a 612 by 792 page, edges 0..612
      // and 0..792 give false, while 50..550 and 0..792 give true.
      boolean isOrtho = (deltaX >= 0 && deltaX2 >= 0) && (deltaX <= width && deltaX2 <= width);
      isOrtho = (isOrtho && deltaY >= 0 && deltaY2 >= 0) && (deltaY <= height && deltaY2 <= height);
      if (Math.abs(deltaX - deltaX2) == width && Math.abs(deltaY - deltaY2) == height) isOrtho = false;

      final boolean useRefGrid = isOrtho;
      // Fractional LPTS or an inset viewport take the fitted path; otherwise each corner is
      // projected directly.
      final boolean useRefPts = mbr || useRefGrid;
      final CrsProjector crsMap = new CrsProjector(mapCal.crs);
      if (useRefPts) {
        // The layer carries height in scale and width in rotation, plus the four corners in the
        // order 0, 2, 1, 3.
        TrackLayer trackLayer = new TrackLayer();
        trackLayer.scale = height;
        trackLayer.rotation = width;
        trackLayer.points.add(mapCal.corner0);
        trackLayer.points.add(mapCal.corner2);
        trackLayer.points.add(mapCal.corner1);
        trackLayer.points.add(mapCal.corner3);

        try {
          // Any exception from the fit makes the whole read return null.
          MapCalibrator.computeProjectionWith(trackLayer, crsMap, mapCal.crs, 512);

          // Pins are read back as 0 to corner0, 3 to corner1, 2 to corner2 and 1 to corner3.
          mapCal.corner0 = trackLayer.pins[0];
          mapCal.corner1 = trackLayer.pins[3];
          mapCal.corner2 = trackLayer.pins[2];
          mapCal.corner3 = trackLayer.pins[1];

          if (useRefGrid) {
            mapCal.hasBounds = true;
            mapCal.bounds = new double[4];

            final BaseTrack crp = new ProjectedCoordinateSystem(width, height,
                new double[]{mapCal.corner0.maxLongitude, mapCal.corner0.minLongitude},
                new double[]{mapCal.corner2.maxLongitude, mapCal.corner2.minLongitude},
                new double[]{mapCal.corner1.maxLongitude, mapCal.corner1.minLongitude},
                mapCal.crs
            );

            final double[] b0 = new double[2], b1 = new double[2];
            // The viewport edges are already in screen orientation, so they are only truncated to
            // int before conversion.
            crp.pixelToLatLon((int) deltaX, (int) deltaY, b0);
            crp.pixelToLatLon((int) deltaX2, (int) deltaY2, b1);

            mapCal.bounds[0] = Math.min(b0[0], b1[0]);
            mapCal.bounds[2] = b0[1];
            mapCal.bounds[1] = Math.max(b0[0], b1[0]);
            mapCal.bounds[3] = b1[1];

          }
        } catch (Exception ex) {
          return null;
        }
      } else {

        // Each corner's geographic pair is replaced in place by its projected value.
        transformCorner(mapCal.corner0, mapCal.crs, crsMap);
        transformCorner(mapCal.corner1, mapCal.crs, crsMap);
        transformCorner(mapCal.corner2, mapCal.crs, crsMap);
        transformCorner(mapCal.corner3, mapCal.crs, crsMap);
      }

      return mapCal;
    }

    return null;
  }

  /**
   * Makes one fixed pass of swaps, not a full sort. A corner at or above-left of corner0 (both
   * coordinates less or equal) moves into corner0, and one at or below-right of corner3 moves into
   * corner3. Finally, corner2 and corner1 swap when corner2 is at or left of and at or below
   * corner1. For example, corner0 at (100,100) and corner2 at (0,0) swap on the first test.
   */
  public final void sortCorners(TrackPoint corner0, TrackPoint corner2, TrackPoint corner1, TrackPoint corner3) {
    if (corner2.speed <= corner0.speed && corner2.bearing <= corner0.bearing) swapCorners(corner2, corner0);
    if (corner1.speed <= corner0.speed && corner1.bearing <= corner0.bearing) swapCorners(corner1, corner0);
    if (corner3.speed <= corner0.speed && corner3.bearing <= corner0.bearing) swapCorners(corner3, corner0);
    if (corner2.speed >= corner3.speed && corner2.bearing >= corner3.bearing) swapCorners(corner2, corner3);
    if (corner1.speed >= corner3.speed && corner1.bearing >= corner3.bearing) swapCorners(corner1, corner3);
    if (corner0.speed >= corner3.speed && corner0.bearing >= corner3.bearing) swapCorners(corner0, corner3);
    if (corner2.speed <= corner1.speed && corner2.bearing >= corner1.bearing) swapCorners(corner2, corner1);
  }

  /**
   * Picks the viewport dictionary with the largest BBox and reads its georeference. This happens
   * only when its Measure Subtype is GEO, given as a name or a string; otherwise it returns null.
   */
  public final GeoPdfInfo findGeoDict(final PdfArray vp, final float w, final float h) {
    int m = vp.size();
    float ar = 0f, dx = 0f, dy = 0f, x0 = 0f, y0 = 0f;
    PdfDictionary best = null;
    for (int j = 0; j < m; j++) {
      CosBase geo0 = vp.getItem(j);

      if (geo0 instanceof CosObject)
        geo0 = ((CosObject) geo0).getObject();

      if (geo0 instanceof PdfDictionary) {
        CosBase base = ((PdfDictionary) geo0).getItem(PdfName.BBox);
        if (base instanceof PdfArray) {
          PdfArray a = (PdfArray) base;
          float x = ((PdfReal) a.getAt(0)).floatValue();
          // The y edges are flipped to screen orientation and truncated. For example, h = 792 and
          // y = 100.6 give 691.
          float y = (int) (h - (((PdfReal) a.getAt(1)).floatValue()));
          float x1 = ((PdfReal) a.getAt(2)).floatValue();
          float y1 = (int) (h - (((PdfReal) a.getAt(3)).floatValue()));
          float rar = Math.abs(y1 - y) * Math.abs(x1 - x);
          // The comparison is strict and ar starts at 0, so the first of equal areas is kept and
          // zero-area boxes are never picked.
          if (rar > ar) {
            ar = rar;
            dx = x;
            dy = y;
            x0 = x1;
            y0 = y1;
            best = (PdfDictionary) geo0;
          }
        }
      }
    }

    if (best != null) {

      CosBase measure = best.getItem(KEY_MEASURE);
      if (measure instanceof PdfDictionary) {
        PdfDictionary measureDictionary = ((PdfDictionary) measure);

        CosBase measureCos = measureDictionary.getItem(PdfName.Subtype);
        boolean isGeo = (measureCos instanceof PdfName || measureCos instanceof PdfString);
        isGeo = isGeo && ("GEO".equals(measureCos instanceof PdfName ? ((PdfName) measureCos).getName() :
            ((PdfString) measureCos).getValue()));
        if (isGeo) {
          // deltaY receives y0, the flipped top edge of the box, and deltaY2 receives dy, the
          // flipped bottom edge.
          return readLgiDict(measureDictionary, w, h, dx, y0, x0, dy);
        }
      }
    }


    return null;
  }

  /**
   * Maps a page point through the affine transform into projected coordinates, inverse-projects
   * them with the CRS, and passes the result to crsMap.projectRaw with pout.y before pout.x.
   * mapCal.transform and mapCal.crs must both be set. The output array is reused when given and
   * allocated otherwise.
   */
  public final double[] inverseProject2(double x, double y, double[] output, GeoPdfInfo mapCal, CrsProjector crsMap) {
    if (output == null)
      output = new double[2];

    applyTransform(x, y, output, mapCal);
    ProjCoordinate pin = new ProjCoordinate(output[0], output[1]), pout = new ProjCoordinate();

    mapCal.crs.getProjection().inverseProject(pin, pout);
    crsMap.projectRaw(pout.y, pout.x, output);
    return output;
  }

  /**
   * Tries the LGIDict path first and, if it throws or yields no CRS, falls back to the VP viewport
   * path; the first page's size drives both.
   */
  public GeoPdfInfo readGeoPdf(final File fileName) throws Exception {

    try (final PdfDocument doc = PdfDocument.open(new FileInputStream(fileName))) {
      if (doc == null)
        throw new Exception("GEOPDF No pdf found!");

      final int npages = doc.getPageCount();
      if (npages < 1)
        throw new Exception("GEOPDF No pages found!");

      // read first page
      PdfPage p = doc.getPage(0).getPdfPage();
      float width = p.getWidth();
      float height = p.getHeight();

      PdfCatalog catalog = doc.getCatalog();
      catalog.load();

      CosObject rootDict = catalog.getRoot();

      // The search covers every object reachable from the catalog root.
      CosBase geos = findValue(rootDict.getObject(), KEY_LGIDICT, new HashSet());
      if (geos != null) {
        try {
          GeoPdfInfo geoPdfInfo = findGeoReference(geos, p.getWidth(), p.getHeight());
          // Any failure here is swallowed so the viewport path can still be tried.
          if (geoPdfInfo.crs != null)
            return geoPdfInfo;
        } catch (Exception e) {
        }
      }

      //try with GEO
      CosBase vps = findValue(rootDict.getObject(), KEY_VP, new HashSet());

      if (vps instanceof PdfArray) {
        try {
          GeoPdfInfo geoPdfInfo = findGeoDict((PdfArray) vps, width, height);
          if (geoPdfInfo != null && geoPdfInfo.crs != null)
            return geoPdfInfo;
        } catch (Exception e) {
        }
      }

      // Neither path produced a CRS.
      throw new Exception("Can not find GEO info!!");
    }

  }

  /**
   * Returns a string entry as is and a numeric entry converted with String.valueOf. A missing
   * entry or one of any other type yields def.
   */
  public final String getStringOrDefault(PdfDictionary d, String name, String def) {
    CosBase base = d.getItem(name);
    if (base == null) return def;
    if (base instanceof PdfString) return ((PdfString) base).getValue();
    if (base instanceof PdfNumber) return String.valueOf(((PdfNumber) base).getValue());
    if (base instanceof PdfInteger) return String.valueOf(((PdfInteger) base).getValue());
    return def;
  }


  /**
   * Writes the affine image of (x, y) into p3[0] and p3[1]; mapCal.transform must be set. See the
   * worked example in solveTriangles.
   */
  public final void applyTransform(double x, double y, double[] p3, GeoPdfInfo mapCal) {
    p3[0] = mapCal.transform[0][0] * x + mapCal.transform[0][1] * y + mapCal.transform[0][2];
    p3[1] = mapCal.transform[1][0] * x + mapCal.transform[1][1] * y + mapCal.transform[1][2];
  }

  /**
   * Projects the corner's (maxLongitude, minLongitude) pair through crsMap and writes the two
   * outputs back into the same slots.
   */
  public final void transformCorner(TrackPoint corner, CoordinateReferenceSystem crs, CrsProjector crsMap) {
    double[] out = new double[2];
    crsMap.projectRaw(corner.maxLongitude, corner.minLongitude, out);
    corner.maxLongitude = out[0];
    corner.minLongitude = out[1];
  }
}
