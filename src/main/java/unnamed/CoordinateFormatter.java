/*
 * Turns latitude/longitude pairs into display strings in several notations and parses typed
 * coordinates back to decimal degrees. formatCoordinates converts the input through a datum and
 * formats both axes in the app's configured style via formatLatitude and formatLongitude. It then
 * builds a third string in the requested grid, UTM, MGRS, Swiss, OS, Korean or Open Location Code
 * notation. The static scratch arrays and the shared map layer are reused across calls, which is
 * why the methods that touch them are synchronized on the class; formatNmea and parseCoordinate
 * use neither.
 */
package unnamed;

import android.location.Location;

import com.google.openlocationcode.OpenLocationCode;
import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/* ------------------------------------------------------------------------ */

public abstract class CoordinateFormatter
{
  /**
   * Scratch buffers reused by every call instead of allocating; their contents are only meaningful
   * inside one synchronized call and afterwards hold whatever the last call left.
   */
  public static final double latLngIn[]  = new double[2];
  public static final double latLngOut[] = new double[2];
  public static final double gridOut[]   = new double[3];
  public static final double utmOut[]    = new double[2];

  /* ------------------------------------------------------------------------ */

  public static synchronized String[] formatCoordinates( double lat, double lng, int coordinateFormat, Datum dataum, MapGeometry projection )
  {
    String xString = null;
    String yString = null;
    // Starts empty, so an unknown format, a failed MGRS encode or a swallowed converter exception
    // leaves the third element as an empty string rather than null.
    String zString = "";

    // each time that a coordinate must be shown it enters here;
    // static arrays are reused so no new objects are created
    latLngIn[0] = lat;
    latLngIn[1] = lng;
    // first convert the input through the given datum
    dataum.toWgs84Array(latLngIn, latLngOut);

    // now format latitude and longitude with the configured format
    xString = formatLatitude(latLngOut[0], Aplicacion.instance.settings.coordFormat, true);
    yString = formatLongitude(latLngOut[1], Aplicacion.instance.settings.coordFormat, true);

    // Only the third string depends on coordinateFormat; some cases read the datum-converted
    // latLngOut, others the raw latLngIn.
    switch (coordinateFormat)
    {
      case 0: // latitude and longitude
        zString = String.format("%s %s", xString, yString);
        break;
      case 1: // map grid
        if (projection != null)
          projection.latLonToMeters(latLngOut[0], latLngOut[1], gridOut);
        else
        {
          // Without a projection the degrees themselves are printed easting first and truncated by
          // the int cast, so lat 40.5, lng -3.6 prints "-3 | 40".
          gridOut[1] = latLngOut[0];
          gridOut[0] = latLngOut[1];
        }
        zString = String.format(Aplicacion.fallbackLocale, "%d | %d",
                (int) gridOut[0],
                (int) gridOut[1]);
        break;
      case 3: // MGRS
        MgrsConverter mgrs = new MgrsConverter();
        // The encoder takes radians, with 5 as its last argument; a nonzero result means failure
        // and the string stays empty.
        final long res = mgrs.encode(
                latLngOut[0] * (Math.PI / 180.0),
                latLngOut[1] * (Math.PI / 180.0),
                5);

        if (res == 0) zString = mgrs.toMgrsString();
        break;
      case 2: // UTM zone, latitude band, easting and northing
        // gridOut receives zone, easting and northing, and the band letter comes from the raw
        // input latitude; e.g. zone 30, band T, easting 440000.7 and northing 4474000.2 print "30T
        // 440000 4474000".
        projectToUtm(latLngOut[0], latLngOut[1], gridOut);
        zString = String.format(Aplicacion.fallbackLocale, "%d%c %d %d",
                (int) gridOut[0],
                MapLayer.latitudeBand(latLngIn[0]),
                (int) gridOut[1],
                (int) gridOut[2]);
        break;
      case 5: // Swiss grid
        try
        {
          // Any exception from the conversion is caught and ignored, leaving an empty string.
          SwissGridConverter.wgsToGridChecked(latLngIn[0], latLngIn[1], gridOut);
          zString = String.format(Aplicacion.fallbackLocale, "%d | %d", (int) gridOut[0], (int) gridOut[1]);
        } catch (Exception ignored) {}
        break;
      case 6: // projection of the current map source
        MapProjection projection_map = MapSource.getProvider();
        // Overwrites latLngOut with the raw input converted through MapSource.getDefaultConfig(),
        // discarding the earlier datum result, then projects it with the current map source's
        // projection.
        MapSource.getDefaultConfig().toWgs84Array(latLngIn, latLngOut);
        projection_map.applyForward(latLngOut[0], latLngOut[1], gridOut);

        zString = String.format(Aplicacion.fallbackLocale, "%d | %d",
                (int) gridOut[0],
                (int) gridOut[1]);
        break;
      case 4: // OS grid reference
        zString = OsGridReference.toGridReference(latLngIn[0], latLngIn[1]);
        break;
      case 7: // Korean grid
        try
        {
          zString = KoreanGridConverter.toGridString(latLngIn[0], latLngIn[1]);
        } catch (Exception ignored) { }
        break;
      case 8: // Open Location Code
        // The code length comes from the app settings; as the last case it needs no break.
        zString = OpenLocationCode.encode(latLngIn[0], latLngIn[1], Aplicacion.instance.settings.codeLength);
    }
    return new String[]{ xString, yString, zString };
  }

  /* ------------------------------------------------------------------------ */

  public static synchronized String[] formatLocation( Location loc, int coordinateFormat, Datum dataum, MapGeometry projection )
  {
    return formatCoordinates(loc.getLatitude(), loc.getLongitude(), coordinateFormat, dataum, projection);
  }

  /* ------------------------------------------------------------------------ */

  public static synchronized String formatLatitude( double lat, int coordinateFormat, boolean round )
  {
    char ORT;
    String zString = null;

    // The hemisphere letter comes from the sign and the value is made positive, so the arithmetic
    // below only sees non-negative degrees.
    if (lat < 0)
    {
      ORT = 'S';
      lat = -lat;
    }
    else
    {
      ORT = 'N';
    }

    switch (coordinateFormat)
    {
      case 0: // decimal degrees
        // Rounded output has six decimals; the other form is zero-padded to eleven characters with
        // eight decimals, e.g. 5.5 gives "05.50000000°N".
        zString = String.format(Aplicacion.fallbackLocale, (round) ? "%.6f°%c" : "%011.8f°%c", lat, ORT);
        break;
      case 1: // degrees and minutes
        int lat_deg = (int) (lat);
        double lat_min = (lat - lat_deg) * 60;

        // Rounds half-up by adding half a unit and truncating, to 0.001 minutes when rounding,
        // else 0.00001. E.g. 40.999995° gives 59.9997 min, and adding 0.0005 truncates to 60.000,
        // which the carry below turns into 41°00.000'.
        if (round)
          lat_min = ((int) ((lat_min + 0.0005) * 1000)) / (double) 1000;
        else
          lat_min = ((int) ((lat_min + 0.000005) * 100000)) / (double) 100000;

        // Rounding can reach exactly 60 minutes; carrying it into the degree keeps 60' from being
        // printed.
        if (lat_min == 60.0)
        {
          lat_min = 0;
          lat_deg++;
        }
        zString = String.format(Aplicacion.fallbackLocale, (round) ? "%d°%06.3f'%c" : "%d°%08.5f'%c", lat_deg, lat_min, ORT);
        break;
      case 2: // degrees, minutes and seconds
        lat_deg = (int) (lat);
        lat_min = (lat - lat_deg) * 60;
        // Seconds come from the fractional minutes; lat_min keeps its fraction and is truncated
        // only when printed.
        double lat_sec = (lat_min - (int) (lat_min)) * 60;

        // Half-up to 0.1 s when rounding, else 0.001 s; e.g. 59.97 s becomes 60.0 and triggers the
        // carry.
        if (round)
          lat_sec = ((int) ((lat_sec + 0.05) * 10)) / (double) 10;
        else
          lat_sec = ((int) ((lat_sec + 0.0005) * 1000)) / (double) 1000;

        // A rounded 60 s carries into the minutes, and a resulting 60 minutes into the degree, so
        // 10°59'59.97" prints as 11°00'00.0".
        if (lat_sec == 60.0)
        {
          lat_sec = 0;
          lat_min++;
          if (lat_min >= 60)
          {
            lat_min = 0;
            lat_deg++;
          }
        }
        zString = String.format(Aplicacion.fallbackLocale, (round) ? "%d°%02d'%04.1f\"%c" : "%d°%02d'%06.3f\"%c", lat_deg, (int) lat_min, lat_sec, ORT);
        break;
    }
    // Null for any format other than 0, 1 or 2.
    return zString;
  }

  /* ------------------------------------------------------------------------ */

  public static synchronized String formatLongitude( double lng, int coordinateFormat, boolean round )
  {
    char ORT;
    String zString = null;

    // Same algorithm as formatLatitude with W/E in place of S/N; the rounding and carry rules
    // there apply here.
    if (lng < 0)
    {
      ORT = 'W';
      lng = -lng;
    }
    else
    {
      ORT = 'E';
    }

    switch (coordinateFormat)
    {
      case 0: // decimal degrees
        zString = String.format(Aplicacion.fallbackLocale, (round) ? "%.6f°%c" : "%011.8f°%c", lng, ORT);
        break;
      case 1: // degrees and minutes
        int lng_deg = (int) (lng);
        double lng_min = (lng - lng_deg) * 60;

        if (round)
          lng_min = ((int) ((lng_min + 0.0005) * 1000)) / (double) 1000;
        else
          lng_min = ((int) ((lng_min + 0.000005) * 100000)) / (double) 100000;

        if (lng_min == 60.0)
        {
          lng_min = 0;
          lng_deg++;
        }
        zString = String.format(Aplicacion.fallbackLocale, (round) ? "%d°%06.3f'%c" : "%d°%08.5f'%c", lng_deg, lng_min, ORT);
        break;
      case 2: // degrees, minutes and seconds
        lng_deg = (int) (lng);
        lng_min = (lng - lng_deg) * 60;
        double lng_sec = (lng_min - (int) (lng_min)) * 60;

        if (round)
          lng_sec = ((int) ((lng_sec + 0.05) * 10)) / (double) 10;
        else
          lng_sec = ((int) ((lng_sec + 0.0005) * 1000)) / (double) 1000;

        if (lng_sec == 60.0)
        {
          lng_sec = 0;
          lng_min++;
          if (lng_min >= 60)
          {
            lng_min = 0;
            lng_deg++;
          }
        }
        zString = String.format(Aplicacion.fallbackLocale, (round) ? "%d°%02d'%04.1f\"%c" : "%d°%02d'%06.3f\"%c", lng_deg, (int) lng_min, lng_sec, ORT);
    }
    return zString;
  }

  /* ------------------------------------------------------------------------ */

  /**
   * Reads a UTM position of the zone (easting in lat, northing in lon) back to latitude and longitude
   * with the shared map layer, reconfiguring it only when zone or hemisphere change.
   */
  public static synchronized double[] convertToGrid( int utmZone, double lat, double lon, boolean north )
  {
    double res[] = { 0, 0 };

    MapLayer mapLayer = MapSource.getMapLayer();
    // The layer is shared with projectToUtm, so either method may leave it set to another zone or
    // hemisphere; each checks before use.
    if (mapLayer.getZone() != utmZone || mapLayer.isNorth() != north)
      mapLayer.configure(north, utmZone);

    // Writes into a fresh array, so the result is not overwritten by later calls as utmOut is.
    mapLayer.applyInverse(lat, lon, res);
    return res;
  }

  /* ------------------------------------------------------------------------ */

  public static double parseCoordinate( String position ) throws Exception
  {
    // Upper case for the hemisphere letter; degree, minute and second marks become spaces, and a
    // decimal comma becomes a point.
    position = position.toUpperCase();
    position = position.trim();
    position = position.replace('°', ' ');
    position = position.replace('\'', ' ');
    position = position.replace('\"', ' ');
    position = position.replace(',', '.');

    int len = position.length();

    // Empty or blank input is rejected with a plain Exception that carries no message.
    if (len < 1)
      throw new Exception();

    boolean neg = false;

    // A leading sign is stripped; a trailing S or W also marks the value negative, and both
    // together still give a negative result.
    if (position.startsWith("-"))
    {
      position = position.substring(1, len).trim();
      neg = true;
    }
    else if (position.startsWith("+"))
      position = position.substring(1, len).trim();

    char ult = position.charAt(position.length() - 1);
    // N and E are accepted and removed; any other trailing letter is rejected.
    if (Character.isLetter(ult))
    {
      if (ult == 'N' || ult == 'E')
      {
      }
      else if (ult == 'S' || ult == 'W')
        neg = true;
      else
        throw new Exception();
      position = position.substring(0, position.length() - 1).trim();
    }

    // One to three space-separated blocks; a block that is not a number makes Double.parseDouble
    // throw.
    String[] bloques = position.split("[ ]+");
    if (bloques.length == 0 || bloques.length > 3)
      throw new Exception();

    double res = 0;
    int div = 1;
    // Each block is divided by 60 more than the one before, e.g. "40°26'46\" N" gives 40 + 26/60 +
    // 46/3600 ≈ 40.4461.
    for (String bloque : bloques)
    {
      double val = Double.parseDouble(bloque.trim());
      res += val / div;
      div *= 60;
    }
    return neg ? -res : res;
  }

  /* ------------------------------------------------------------------------ */
  // $GPGAA,214518.000,4028.9620,N,00336.3673,W,0,0,,,M,,M,,*4A
  // $GPGLL,1123.649,N,04702.268,E,083620.133,V*02
  // $GPRMC,083651.610,V,1126.11,N,04645.72,E,13511.7,47.9,20120325,0.6,E*77

  /**
   * latitude  gradosdecimales entre 0-90
   * longitude gradosdecimales entre 0-180
   *
   * @param latitude  latitude
   * @param longitude longitude
   * @return formated as nmmea protocol
   */
  public static String formatNmea( double latitude, double longitude )
  {
    String result;
    // Writes whole degrees times 100 plus minutes (ddmm.mmmmm); e.g. 40.4827 gives 4000 + 28.962,
    // printed "4028.96200,N".
    int lonDeg = (int) longitude;
    int latDeg = (int) latitude;
    double lonMin = longitude - lonDeg;
    double latMin = latitude - latDeg;
    double lon = lonDeg * 100 + 60 * lonMin;
    double lat = latDeg * 100 + 60 * latMin;
    // Negative inputs make both parts negative, so the absolute value is printed and the sign
    // becomes S or W; e.g. -3.6061 prints "336.36600,W". Locale.ENGLISH keeps a decimal point.
    result = String.format(Locale.ENGLISH, "%04.5f,%s,%04.5f,%s", Math.abs(lat), latitude >= 0 ? "N" : "S", Math.abs(lon), longitude >= 0 ? "E" : "W");
    return result;
  }

  public static synchronized void projectToUtm( double latitude, double longitude, double utm[] )
  {
    // A positive forceUtm setting overrides the zone computed from the longitude.
    int zone = Aplicacion.instance.settings.forceUtm > 0 ?
            Aplicacion.instance.settings.forceUtm :
            UtmZones.utmZone(longitude);

    MapLayer mapLayer = MapSource.getMapLayer();
    // The hemisphere follows the latitude sign, with 0 counted as north.
    if (mapLayer.getZone() != zone || mapLayer.isNorth() != (latitude >= 0))
      mapLayer.configure(latitude >= 0, zone);

    // Easting and northing land in the shared utmOut buffer and are copied after the zone, so utm
    // needs three slots.
    double res[] = CoordinateFormatter.utmOut;  // reuse shared array
    mapLayer.applyForward(latitude, longitude, res);
    utm[0] = zone;
    utm[1] = res[0];
    utm[2] = res[1];
  }

}
/* ------------------------------------------------------------------------ */
