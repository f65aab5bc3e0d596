/*
 * Puts a GPS position into a photo's EXIF block and turns a geotagged photo into a photo waypoint.
 * writeExif and writeLocationExif both go through write, which sets latitude, longitude, optional
 * altitude and time and saves the file; toRational gives the degree, minute, second form those
 * tags take. Every failure ends as false or null instead of an exception.
 */
package unnamed;

import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the GPS position in the EXIF block of photos.
 */
public final class GeoTagHelper {

    private GeoTagHelper() {
    }

    /**
     * Writes the position and time into the photo on the worker pool. Mode 0 keeps a position the
     * photo already has; any other mode overwrites it.
     */
    public static void writeExifAsync(String path, double lat, double lon, long time, int mode) {
        // Returns at once; the result of writeExif is dropped.
        Aplicacion.instance.getWorkerPool().execute(() -> writeExif(path, lat, lon, time, mode));
    }

    public static boolean writeExif(String path, double lat, double lon, long time, int mode) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // In mode 0 a photo that already has a latitude and longitude is left unchanged and
            // false is returned.
            if (mode == 0 && exif.getLatLong(new float[2])) return false;
            // The Location only carries the values; it has no altitude, so write skips the
            // altitude tags.
            Location l = new Location("");
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(time);
            return write(exif, l);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean writeLocationExif(String path, Location location) {
        try {
            return write(new ExifInterface(path), location);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean write(ExifInterface exif, Location l) throws java.io.IOException {
        // toRational drops the sign, so the hemisphere goes into the reference tag.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(l.getLatitude()));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, l.getLatitude() >= 0 ? "N" : "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(l.getLongitude()));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, l.getLongitude() >= 0 ? "E" : "W");
        if (l.hasAltitude()) {
            // Altitude is stored as centimetres over 100 with the sign in the reference: −12.345 m
            // gives 1235/100 with reference 1.
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(l.getAltitude()) * 100) + "/100");
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, l.getAltitude() >= 0 ? "0" : "1");
        }
        // A time of 0 or less writes no date; the date is formatted in the default time zone.
        if (l.getTime() > 0)
            exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(l.getTime())));
        // saveAttributes rewrites the file; an IOException reaches the callers, which return
        // false.
        exif.saveAttributes();
        return true;
    }

    /**
     * Degrees as EXIF "d/1,m/1,s/1000".
     */
    public static String toRational(double deg) {
        deg = Math.abs(deg);
        int d = (int) deg;
        double minutes = (deg - d) * 60;
        int m = (int) minutes;
        // 40.5125° gives d 40, minutes 30.75, m 30 and s round(0.75 × 60 × 1000) = 45000, so
        // "40/1,30/1,45000/1000".
        long s = Math.round((minutes - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }

    /**
     * A geotagged photo becomes a photo waypoint, added to the given track (or to a new one, which
     * is returned). A photo without a position gives null.
     */
    public static Track addGeotagToCollection(Uri uri, String path, InputStream stream, Track recorded) {
        try {
            ExifInterface exif = new ExifInterface(stream);
            float[] ll = new float[2];
            // getLatLong fills ll with latitude then longitude and is false when the photo has
            // none.
            if (!exif.getLatLong(ll)) return null;
            Date date = new Date();
            String dt = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (dt != null) {
                try {
                    // A date that cannot be parsed leaves the current time.
                    date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dt);
                } catch (Exception ignored) {
                }
            }
            // A missing altitude reads as 0.
            float alt = (float) exif.getAltitude(0);
            Track track = recorded != null ? recorded : new Track();
            String name = path != null ? new File(path).getName() : (uri != null ? uri.getLastPathSegment() : "");
            // The constructor takes longitude before latitude, so ll[1] comes first.
            GeoPhoto photo = new GeoPhoto(track, 0, 0, ll[1], ll[0], alt, date, 0, name, "");
            photo.imagePath = path != null ? path : (uri != null ? uri.toString() : null);
            if (photo.imagePath != null)
                photo.addOverlay(new MediaOpener(MediaOpener.MediaType.IMAGEN, photo.imagePath, 0));
            track.getWaypoints().add(photo);
            return track;
        } catch (Exception e) {
            return null;
        }
    }
}
