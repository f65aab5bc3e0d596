/*
 * Imports tracks and waypoints from files, content URIs and intent extras into Track objects.
 * importTrackFromUri works out an extension by falling back through several sources: the media
 * path, the display name, the given path, the MIME type, and the URI text. It copies outside
 * content into a local folder when needed and passes a stream to parseTrackStream.
 * parseTrackStream picks a format parser by extension, then sets each resulting track's folder,
 * source path and start coordinate. loadTrackFile and loadTrackFromPath reach the same dispatch
 * from a plain path or a content string, and parseStream does the same for waypoint-only formats.
 * The static fields hold a MediaStore query that maps an image file path back to its media id.
 */
package unnamed;

import androidx.documentfile.provider.DocumentFile;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.InputSource;

/**
 * STATIC methods to import a different type of files
 */
public abstract class TrackImport {
    public static Uri imageUri;
    public static String[] idColumns;
    public static String dataSelection;

    static {
        // From Android Q on, the images collection is taken for the named external volume; older
        // versions use the legacy external constant.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            imageUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        idColumns = new String[]{MediaStore.Images.ImageColumns._ID};
        // Selection that matches one media row by its DATA column; the single argument is the file
        // path, bound in importTrackFromUri.
        dataSelection = MediaStore.Images.ImageColumns.DATA + "=?";
    }

    /**
     * Perform auto final stuff on a track once imported
     *
     * @param items Track imported
     */
    public static void closeTrack(final Track items) {
        List<TrackPath> itPL = items.getSegments();
        // Mejoramos los puntos almacenados
        Iterator<TrackPath> itPLi = itPL.iterator();
        // Every segment gets densify(false) before accumulateSegments runs, so the accumulated
        // values are built from the updated points; setBounds(null) is called last.
        while (itPLi.hasNext()) {
            TrackPath tp = itPLi.next();
            tp.densify(false);
        }
        items.accumulateSegments();
        items.setBounds(null);
    }


    /**
     * Builds a new track holding only distance-marker waypoints along the given track; the input
     * track is not changed.
     */
    public static Track splitTrackByDistance(final Track items) {
        Track itm = new Track();
        // Distancias entre marcas
        boolean bIsMi = Aplicacion.instance.settings.distanceUnit.equals("mi") || Aplicacion.instance.settings.distanceUnit.equals("ft") || Aplicacion.instance.settings.distanceUnit.equals("yd");
        boolean bIsNm = Aplicacion.instance.settings.distanceUnit.equals("NM");
        // Metres per display unit: 1000 by default, 1609.344 when the unit is mi, ft or yd, and
        // 1852 for NM.
        double de = 1000;
        if (bIsMi) {
            de = 1609.344;
        } else if (bIsNm) {
            de = 1852;
        }
        int mult = 1;
        // Marker spacing grows with track length: over 1,000,000 one marker every 10 units, over
        // 250,000 every 5, else every unit. Example: a 300,000 total in km gives step 5000 and
        // markers labelled 5, 10, 15.
        if (items.totalDistance > 1000000) {
            // Cada 10 unidades una marca
            mult = 10;
        } else if (items.totalDistance > 250000) {
            // Cada 5 unidades una marca
            mult = 5;
        }
        // nmark is the label of the next marker and nextMark its cumulative distance. Both, along
        // with dtemp, carry across segments, so numbering continues from one segment to the next.
        int nmark = mult;
        double step = de * mult;
        // Distancia de la siguiente marca
        double nextMark = step;
        // Segmentos
        List<TrackPath> itPL = items.getSegments();
        Iterator<TrackPath> itPLi = itPL.iterator();
        // Distancia del ultimo tramo leido
        double dist = 0;
        // Distancia acumulada
        double dtemp = 0;
        TrackPoint2 ptA, ptB;
        while (itPLi.hasNext()) {
            TrackPath TS = itPLi.next();
            try {
                // releaseReadLock in the finally block runs however the loop below ends.
                List<TrackPoint2> listp = TS.readPoints();

                int nP = listp.size();

                // ptA is reset at the start of each segment, so no distance is counted between the
                // last point of one segment and the first of the next.
                if (nP > 0) ptA = listp.get(0);
                else ptA = null;

                // Si es falso se repite el tramo actual para poner otra marca
                boolean advance = true;
                for (int np = 1; np < nP; np++) {
                    ptB = listp.get(np);
                    // Leer punto de ruta
                    if (advance) {
                        // The loop treats ptA.distance as the length of the leg from ptA to ptB
                        // and adds it only once per leg, even when the leg is revisited.
                        dist = ptA.distance;
                        dtemp += dist;
                    }
                    // Poner marcas
                    if ((dtemp >= nextMark) && (dist > 0)) {
                        double dx = ptB.longitude - ptA.longitude;
                        // Longitude is interpolated first and latitude follows from the slope of
                        // the line. Legs with no longitude change take the else branch, which
                        // avoids dividing by dx = 0 and interpolates latitude only.
                        if (Math.abs(dx) > 0) {
                            // Interpolar sobre la recta entre los dos puntos
                            double lonIntersec = ptA.longitude + (nextMark - dtemp + dist) / dist * (ptB.longitude - ptA.longitude);
                            double latIntersec = ptA.latitude + (ptB.latitude - ptA.latitude) / dx * (lonIntersec - ptA.longitude);
                            GeoPhoto wp = new GeoPhoto(itm, 0, 0, lonIntersec, latIntersec, 0, null, 0, String.valueOf(nmark), null);
                            itm.getWaypoints().add(wp);
                        } else {
                            double deltaLat = (ptB.latitude - ptA.latitude);
                            double latIntersec = ptA.latitude + (nextMark - dtemp + dist) / dist * deltaLat;
                            GeoPhoto wp = new GeoPhoto(itm, 0, 0, ptA.longitude, latIntersec, 0, null, 0, String.valueOf(nmark), null);
                            itm.getWaypoints().add(wp);
                        }
                        nmark += mult;
                        nextMark += step;
                    }
                    // If the leg still reaches past the new nextMark, np is stepped back and
                    // advance is cleared so the same leg is processed again without adding its
                    // distance twice. Example: one leg of 2500 with step 1000 yields markers at
                    // 1000 and 2000 before moving on. The dist != 0 check stops a zero-length leg
                    // from repeating forever.
                    if (!(dtemp < nextMark) && dist != 0) {
                        np--;
                        advance = false;
                    } else {
                        ptA = ptB;
                        advance = true;
                    }
                }
            } finally {
                TS.releaseReadLock();
            }
        }
        return itm;
    }


    /**
     * Returns either a file extension without a dot or a raw MIME type, or null. Callers only pass
     * the result through extensionForMime, which matches substrings, so either form works.
     */
    public static String getFileExtension(final Context context, Uri uri) {
        String extension;

        //Check uri format to avoid null
        if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //If scheme is a content
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            // For content URIs the resolver's MIME type is mapped to an extension; when
            // MimeTypeMap has no mapping, the MIME string itself is returned.
            extension = context.getContentResolver().getType(uri);

            //Check type by extension, but if null we assume that the return value is mime type
            String aux = mime.getExtensionFromMimeType(extension);
            if (aux != null) extension = aux;

        } else {
            // For other schemes the extension is read from the path as a file URL, and the
            // resolver type is used only when that yields none.
            extension = (uri.getPath() != null) ? MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString()) : null;

            if ((extension == null))
                extension = context.getContentResolver().getType(uri);
        }
        return extension;
    }

    /**
     * Return the fileName and the extension
     */
    public static String[] getDisplayNameParts(Uri uri) {
        // Splits the provider's display name at its last dot, and the extension keeps the dot.
        // Example: "walk.day1.gpx" gives {"walk.day1", ".gpx"}. Returns null when the query fails
        // or finds no row, when the name has no dot, or when the dot is its first character.
        String result = null;
        Cursor cursor = null;
        try {
            String[] proyection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            cursor = Aplicacion.instance.getContentResolver().query(uri, proyection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int fileNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                result = cursor.getString(fileNameIndex);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (result != null) {
            int p = result.lastIndexOf('.');
            if (p > 0) {
                String ext = result.substring(p);
                String name = result.substring(0, p);
                return new String[]{name, ext};
            }
        }
        return null;
    }

    /**
     * Returns null unless the extras hold a latitude/longitude pair, non-empty targetLat and
     * targetLon arrays, or non-empty targetLatPoints. Double.MAX_VALUE marks a missing single
     * coordinate.
     */
    public static Track trackFromIntent(Intent fromIntent) {
        Track otherTrack = null;
        double[] double2 = fromIntent.getDoubleArrayExtra("targetLat");
        double[] double3 = fromIntent.getDoubleArrayExtra("targetLon");
        String[] phototDesc = fromIntent.getStringArrayExtra("targetName");
        double[] double2p = fromIntent.getDoubleArrayExtra("targetLatPoints");
        double[] double3p = fromIntent.getDoubleArrayExtra("targetLonPoints");
        int[] intArray = fromIntent.getIntArrayExtra("targetType");
        double doubleA = fromIntent.getDoubleExtra("latitude", Double.MAX_VALUE);
        double doubleB = fromIntent.getDoubleExtra("longitude", Double.MAX_VALUE);
        if ((doubleA != Double.MAX_VALUE && doubleB != Double.MAX_VALUE) || (double2 != null && double3 != null && double2.length > 0) || (double2p != null && double2p.length > 0)) {
            otherTrack = new Track();

            ArrayList<Waypoint> newPoints = new ArrayList<Waypoint>();
            Date now = new Date();
            if (double2 != null && double3 != null) {
                // Parallel arrays are read up to the shorter length. A missing name becomes "", a
                // missing type becomes 1, and pairs outside ±90 latitude or ±180 longitude are
                // skipped.
                for (int i = 0; (i < double2.length) && (i < double3.length); i++) {
                    String wName = "";
                    if (phototDesc != null && phototDesc.length > i) {
                        wName = phototDesc[i];
                    }
                    if (wName == null) wName = "";
                    if (!(Math.abs(double2[i]) <= 90 && Math.abs(double3[i]) <= 180))
                        continue;
                    GeoPhoto m = new GeoPhoto(otherTrack, 0, 0, double3[i], double2[i], 0, now,
                            (intArray != null && intArray.length > i) ? intArray[i] : 1,
                            wName,
                            "");
                    newPoints.add(m);
                }
            }
            // puntos nuevos
            if (double2p != null && double3p != null) {
                for (int i = 0; (i < double2p.length) && (i < double3p.length); i++) {
                    // ignorar puntos fuera de rango
                    if (!(Math.abs(double2p[i]) <= 90 && Math.abs(double3p[i]) <= 180))
                        continue;
                    // Route points go into the track's current segment, each stamped with the same
                    // creation time.
                    otherTrack.getCurrent().appendPoint(new TrackPoint2(double3p[i], double2p[i], 0, now.getTime()), true);
                }
            }
            if (doubleA != Double.MAX_VALUE && doubleB != Double.MAX_VALUE) {
                // The single coordinate is added after the array waypoints as type 2 named
                // "geocache". setWaypoints then replaces the track's waypoint list with all of
                // them.
                GeoPhoto wTemp = new GeoPhoto(otherTrack, 0, 0, doubleB, doubleA, 0, now, 2, "geocache", "");
                newPoints.add(wTemp);
            }
            otherTrack.setWaypoints(newPoints);
        }
        return otherTrack;
    }

    /**
     * Try to determine extensions from mimetype
     */
    public static String extensionForMime(String mime, boolean force) {
        // mime must be non-null, because contains throws on null. The checks run in order and the
        // first key found wins, so the same input can hold a MIME type, a file name or a bare
        // extension. Example: "application/gpx+xml" gives ".gpx". ".bin" is only returned when
        // force is set, and null means nothing matched.
        String ext = null;
        if (mime.contains("gpx"))
            ext = ".gpx";
        else if (mime.contains("kml"))
            ext = ".kml";
        else if (mime.contains("kmz"))
            ext = ".kmz";
        else if (mime.contains("tcx"))
            ext = ".tcx";
        else if (mime.contains("osm"))
            ext = ".osm";
        else if (mime.contains("csv"))
            ext = ".csv";
        else if (mime.contains("fit"))
            ext = ".fit";
        else if (mime.contains("loc"))
            ext = ".loc";
        else if (mime.contains("shp"))
            ext = ".shp";
        else if (mime.contains("txt"))
            ext = ".txt";
        else if (mime.contains("image"))
            ext = ".jpg";
        else if (mime.contains("webp"))
            ext = ".webp";
        else if (mime.contains("jpeg") || mime.contains("jpg"))
            ext = ".jpg";
        else if (mime.contains("png"))
            ext = ".png";
        else if (mime.contains("geojson"))
            ext = ".geojson";
        else if (force && mime.contains("bin"))
            ext = ".bin";
        return ext;
    }


    /**
     * Load waypoints from a file stream
     *
     * @param lext extension without the leading dot
     */
    public static ArrayList<PoiRecord> parseStream(String path, InputStream inputStream, String lext) {
        try {
            // If the file cannot be opened, the exception is ignored and the stream stays null for
            // the parser.
            if (inputStream == null)
                inputStream = new FileInputStream(path);
        } catch (Exception e) {
        }

        // lext must be non-null because a switch on a null String throws NullPointerException.
        switch (lext) {
            case "gpx":
                GpxWaypointParser gpxP = new GpxWaypointParser();
                return gpxP.parseGpx(path, inputStream);
            case "kml":
                return KmlParser.parse(path, inputStream);
            case "loc":
                // readWaypoints closes only a stream it opens itself.
                ArrayList<PoiRecord> locRecords = WaypointXmlReader.readWaypoints(path, inputStream);
                IoUtils.closeQuietly(inputStream);
                return locRecords;
            default:
                // Unsupported types return an empty list; the other parsers close the stream.
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {

                    }
                return new ArrayList<>(0);
        }
    }


    /**
     * Tries gpx, kml, kmz, tcx and fit in that order on the same local copy, reopening it each
     * time. The first format that yields any track wins, and an empty list means none did.
     */
    public static ArrayList<Track> importKnownFormats(Uri uri, String path, File copy, Track recorded) {
        ArrayList<Track> result;
        result = importFile(uri, path, copy, ".gpx", recorded);
        if (result != null) return result;
        result = importFile(uri, path, copy, ".kml", recorded);
        if (result != null) return result;
        result = importFile(uri, path, copy, ".kmz", recorded);
        if (result != null) return result;
        result = importFile(uri, path, copy, ".tcx", recorded);
        if (result != null) return result;
        result = importFile(uri, path, copy, ".fit", recorded);
        if (result != null) return result;
        return new ArrayList<>();

    }

    /**
     * Import file as planned extension
     *
     * @return null if can't import. list if has been import any track
     */
    public static ArrayList<Track> importFile(Uri uri, String path, File copy, String defaultExt, Track recorded) {
        try (InputStream stream = new FileInputStream(copy)) {
            ArrayList<Track> result = parseTrackStream(uri, path, stream, defaultExt, recorded);
            // An empty result returns null, which is how importKnownFormats knows to try the next
            // format.
            if (result.isEmpty()) return null;
            else {
                // File has been imported. Give it correct extension
                File renamed = new File(copy.getAbsolutePath() + defaultExt);
                if (!copy.renameTo(renamed)) renamed = copy;
                for (Track t : result) {
                    t.sourcePath = renamed.getAbsolutePath();
                }
                return result;
            }
        } catch (Exception e1) {
        }
        return null;
    }

    /**
     * ext must carry its leading dot. Only GPX can yield several tracks; the other cases give at
     * most one. An unknown extension returns an empty list.
     */
    public static ArrayList<Track> parseTrackStream(Uri uri, String path, InputStream stream, String ext, Track recorded) {
        ArrayList<Track> list = new ArrayList<>();
        Track aux = null;
        switch (ext) {
            case ".gpx": {
                GpxParser gpxP = new GpxParser();
                ArrayList<Track> gpxHeavyVSegments = gpxP.parseGpx(path, stream);

                list.addAll(gpxHeavyVSegments);
                break;

            }
            case ".kml":
                aux = new KmlTrackParser().parseFile(path, stream);
                break;
            case ".kmz": {
                aux = new KmlTrackParser().parseKmz(path, stream);
                break;
            }
            case ".tcx":
                // Parse tcx
                try {
                    TcxContentHandler handler = new TcxContentHandler();
                    new TcxParser(handler, null).parse(new InputSource(stream));
                    TcxDocument doc = handler.getDocument();
                    if (doc != null) {
                        aux = doc.toTrack();
                    }
                } catch (Exception e) {
                }
                break;
            case ".fit":
                // Parse fit
                aux = new TrackLoader().load(stream);
                break;
            case ".csv":
                aux = CsvParser.parse(path, stream);
                break;
            case ".geojson":
                aux = new GeoJsonImporter().importTrack(path, stream, true);
                break;
            case ".loc":
                aux = new Track();
                // A Track is created for .loc even when no waypoints are read, so this case always
                // returns one track.
                ArrayList<PoiRecord> poiRecords = WaypointXmlReader.readWaypoints(path, stream);
                if (poiRecords != null)
                    for (PoiRecord p : poiRecords)
                        aux.getWaypoints().add(p);
                break;
            case ".osm":
                aux = GpxImporter.parseTrack(path, stream);
                break;
            case ".txt":
                aux = new TrackReader().readTrack(path, stream);
                break;
            case ".shp":
                try {
                    // Shapefiles are loaded from path; the stream is not read.
                    aux = ShapefileLoader.load(path);
                } catch (Exception e2) {
                }
                break;
            case ".jpg":
            case ".png":
            case ".jpeg":
            case ".webp":
                aux = GeoTagHelper.addGeotagToCollection(uri, path, stream, recorded);
                // For images the path is cleared, so the tracks produced here get a null
                // sourcePath.
                path = null;
                break;
        }
        if (aux != null) {
            list.add(aux);
        }

        String longFolderName = WptFolders.validFolder("--%");

        // Each returned track gets the same folder and the caller's path as sourcePath. Its
        // lat/lon are set from its first point when it has one.
        for (Track t : list) {
            t.setFolder(longFolderName);
            t.accumulateSegments();
            t.sourcePath = path;
            t.accumulateSegments();
            // Punto inicial
            GeoPoint pi = t.getFirstPoint();
            if (pi != null) {
                t.lat = pi.latitude;
                t.lon = pi.longitude;
            }
        }
        return list;

    }

    /**
     * From content provider uri or a file
     */
    public static ArrayList<Track> importTrackFromUri(Uri uri, String path, boolean updatemarks, Track recorded, boolean incluIgnorables) {
        Uri finalUri = uri;

        // 1- see if usual media files
        String p = MediaPathResolver.getMediaPath(Aplicacion.instance, uri);
        String lext = null;
        if (p != null) {
            int dipo = p.lastIndexOf(".");
            if (dipo >= 0)
                lext = p.substring(dipo).toLowerCase();
        }

        // false if the file must not be copied to a local folder
        boolean copyLocal = true;

        String providedName = null;
        // 2- external intent without path or extension. Last attemp with content resolver
        if (lext == null) {
            // Try name and type if available
            String[] nameParts = getDisplayNameParts(uri);
            if (nameParts != null) {
                lext = extensionForMime(nameParts[1], false);// get extension
                providedName = nameParts[0];
            }
        }

        // 3- get extension from path
        if (lext == null && path != null) {
            lext = extensionForMime(path, false);
        }
        // 4- get extension from type
        if (lext == null) {
            String extraestension = getFileExtension(Aplicacion.instance, uri);
            if (extraestension != null) {
                lext = extensionForMime(extraestension, true);
            }
        }

        // 5- extension from uri
        if (lext == null) {
            String pru = uri.toString();
            int idpoint = pru.lastIndexOf(".");
            if (idpoint >= 0) {
                lext = pru.substring(idpoint).toLowerCase();
                //Filter image extensions
                lext = extensionForMime(lext, false);

            }
        }

        if (lext == null) return new ArrayList<>(0);

        if (p == null) {// not internal file. Make a local copy
            // Only complete extensions count, so ".jpg" is an image and something like ".bin"
            // matches neither pattern.
            boolean isImageFormat = lext.matches("(?si).*\\.(jpeg|jpg|png|webp)$");
            boolean isFileFormat = lext.matches("(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson)$");

            String path2save = isImageFormat ? Aplicacion.instance.settings.photoDir : Aplicacion.instance.getTempDir().getAbsolutePath();
            // getName strips any directory part from the provided name; without one, a name is
            // built from "Track_" and the current time in milliseconds.
            String constructedName = ((providedName == null) ? "Track_" + System.currentTimeMillis() : new File(providedName).getName()) + lext;

            File localCopy = new File(path2save, constructedName);
            try {
                FileUtils.copyStreamToFile(Aplicacion.instance.getContentResolver().openInputStream(uri), localCopy.getAbsolutePath(), null, 0L);
            } catch (IOException e) {
            }
            // p points at the copy even if copying failed; a later open or parse then fails and
            // falls through.
            p = localCopy.getAbsolutePath();
            // Unknown format. Try the known ones
            if (!isImageFormat && !isFileFormat) {
                // An extension that is neither image nor track type is settled by trying each
                // known track format on the copy.
                return importKnownFormats(uri, p, localCopy, recorded);
            }
            try (InputStream stream2 = new FileInputStream(localCopy)) {
                // If parsing the copy throws, execution falls through to reopen the original uri
                // at the end, with p still set to the copy's path.
                return parseTrackStream(uri, p, stream2, lext, recorded);
            } catch (Exception e) {
            }
        } else {
            String path2save;
            // Files whose path contains the app's package name are parsed in place. If that
            // throws, no copy is made and the final open of finalUri is tried.
            if (p.contains(Aplicacion.instance.getPackageName())) {
                // internal file
                try (FileInputStream f = new FileInputStream(p)) {
                    return parseTrackStream(uri, p, f, lext, recorded);
                } catch (Exception e) {
                }
                path2save = null;
                copyLocal = false;
            } else if (p.matches("(?si).*\\.(jpeg|jpg|png|webp)$")) {// a media image
                // The file path is looked up in MediaStore by its DATA column. A match replaces
                // finalUri with a content URI built from the media id, so the copy below reads
                // through the provider.
                if (Aplicacion.instance.isStorageMigrationNeeded()) {
                    String[] args = new String[]{p};
                    try (Cursor cursor = Aplicacion.instance.getApplicationContext().getContentResolver().query(imageUri, idColumns, dataSelection, args, null)) {
                        // if image in mediastore then construct uri that sd card access can handle
                        if (cursor != null && cursor.moveToNext()) {
                            long _idtmp = cursor.getLong(0);
                            finalUri = ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    _idtmp);
                        }
                    } catch (Exception e) {
                    }
                }

                // With updatemarks set, images are copied to the photo folder; otherwise they go
                // to a "shared" subfolder of the temp dir.
                path2save = updatemarks ? Aplicacion.instance.settings.photoDir : new File(Aplicacion.instance.getTempDir().getAbsolutePath(), "shared/").getAbsolutePath();
            } else if (p.matches("(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson)$")) {
                path2save = Aplicacion.instance.getTempDir().getAbsolutePath();
            } else {
                path2save = null;
                copyLocal = false;
            }

            if (copyLocal) {
                new File(path2save).mkdirs();
                File publicPhotoFile = new File(p);
                File localCopy = new File(path2save, publicPhotoFile.getName());

                // size and modified stay 0 if DocumentFile cannot describe finalUri.
                long size = 0;
                long modified = 0;
                try {
                    DocumentFile fi = DocumentFile.fromSingleUri(Aplicacion.instance, finalUri);
                    size = fi.length();
                    modified = fi.lastModified();
                } catch (Exception e) {
                }
                // if somethnig is wrong with local file it will be overwriten
                if (!localCopy.exists() || size == 0 || (localCopy.lastModified() < modified)) {
                    try {
                        FileUtils.copyStreamToFile(Aplicacion.instance.getContentResolver().openInputStream(finalUri), localCopy.getAbsolutePath(), null, 0L);
                    } catch (IOException e) {
                    }
                }
                p = localCopy.getAbsolutePath();
                // From here on, both the path and the URI given to the parser refer to the local
                // copy.
                finalUri = Uri.fromFile(localCopy);
            }
        }

        // ContentResolver.openInputStream also accepts file URIs, so this one open serves both
        // copied files and uncopied content.
        try (InputStream stream = Aplicacion.instance.getContentResolver().openInputStream(finalUri)) {
            if (stream != null) {
                return parseTrackStream(finalUri, p, stream, lext, recorded);
            }
        } catch (Exception e1) {
        }
        return new ArrayList<>();
    }

    /**
     * Import track(s) from a supported file
     */
    public static ArrayList<Track> loadTrackFile(String fileName, Track absorb) {
        String lfName = fileName;
        String ext = null;
        // The extension keeps its dot and is lowercased, for example "a/b/walk.GPX" gives ".gpx".
        // A name with no dot returns an empty list.
        int dipo = lfName.lastIndexOf(".");
        if (dipo >= 0) {
            ext = lfName.substring(dipo).toLowerCase();
        }

        if (ext == null || ext.isEmpty()) return new ArrayList<>(0);

        return loadTrackFromPath(lfName, ext, absorb);


    }

    /**
     * Try to load a track file given their full path
     */
    public static ArrayList<Track> loadTrackFromPath(String lfName, String ext, Track absorb) {
        // The path may also be a content uri
        Uri u = null;
        InputStream stream = null;
        try {
            if (lfName.startsWith("content://")) {
                try {
                    u = Uri.parse(lfName);
                    stream = Aplicacion.instance.getContentResolver().openInputStream(u);
                } catch (Exception e2) {
                    u = null;
                }
            } else {
                stream = new FileInputStream(lfName);
            }
            if (stream == null) return new ArrayList<>();

            // ext is passed on unchanged, so it must include the leading dot to match a
            // parseTrackStream case. The stream is closed in finally after parsing.
            return parseTrackStream(u, lfName, stream, ext, absorb);
        } catch (Exception e) {
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (Exception e) {
                }
        }
        return new ArrayList<>();
    }

    /**
     * Check wheter list of tracks has all track as kml/shape fils or not
     */
    public static boolean isAllKmlOrShape(ArrayList<Track> listImported) {
        // When either hide setting is on, the answer is false at once. Otherwise any track with a
        // null sourcePath, no dot, or an extension other than kml, kmz or shp gives false. An
        // empty list gives true.
        if (Aplicacion.instance.settings.hideImported || Aplicacion.instance.settings.hideOverlays) return false;
        for (Track t : listImported) {
            String filePath = t.sourcePath;
            if (filePath == null) return false;
            int i = filePath.lastIndexOf(".");
            if (i < 0) return false;
            String ext = t.sourcePath.substring(i + 1).toLowerCase(Locale.ROOT);
            if (!"kml".equals(ext) && !"kmz".equals(ext) && !"shp".equals(ext))
                return false;
        }
        return true;
    }

    /**
     * A null path, or any exception while naming, gives a name from the current date and time; kk
     * is the 1–24 hour field.
     */
    public static void setTrackNameFromPath(Track track, String path) {
        if (path != null) {//A content provider uri could be provided when naming a track
            try {
                if (path.startsWith("content://")) {
                    Uri u = Uri.parse(path);
                    String mediaPath = MediaPathResolver.getMediaPath(Aplicacion.instance, u);

                    String[] nameParts;
                    // For a content URI that does not resolve to a media path, the display name
                    // without its extension is used when available.
                    if ((mediaPath == null) && (u != null) && ((nameParts = getDisplayNameParts(u)) != null) && (nameParts[0] != null) && (!nameParts[0].isEmpty())) {
                        track.setName(nameParts[0]);
                        return;
                    }
                    if (mediaPath != null) {
                        path = mediaPath;
                    } else {
                        // utilizamos el nombre del fichero para el track
                        int i = path.lastIndexOf("%2F");
                        if (i > 0) i += 3;
                        else {
                            i = path.lastIndexOf(File.separator) + 1;
                        }
                        int j = path.lastIndexOf(".");
                        if (i > 0 && j > 0 && j > i) {
                            track.setName(path.substring(i, j));
                            return;
                        }
                    }
                }
                String fn = new File(path).getName();
                // A file name without a dot makes substring(0, -1) throw, which the catch turns
                // into the date-time name.
                track.setName(fn.substring(0, fn.lastIndexOf('.')));
            } catch (Exception e) {
                track.setName(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            }
        } else {
            track.setName(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
        }
    }

}
