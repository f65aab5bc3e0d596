/*
 * Writes a Track as KML, or as a KMZ archive when requested. writeKml emits the document in a
 * fixed order: header, name and description, shared track styles, one icon style per waypoint
 * type, waypoint placemarks and ground overlays, a Tracks folder of timed gx:Track data, a Paths
 * folder of styled line or polygon geometry, and finally the track type. In KMZ mode the KML is
 * written as doc.kml into a temp folder named after the track. Media, icons and overlay images are
 * copied into its "files" subfolder, and the folder is zipped, moved to folderPath and deleted.
 * writeMediaTable and writeExtendedData turn MediaOpener lists into an HTML table and SimpleData
 * entries, and argbToAbgr reorders Android colors into KML byte order.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class KmlWriter {

    /**
     * Builds an inline Style whose IconStyle uses label as the icon href and scale printed with
     * %f. A color element is added only for a non-zero color, converted to KML order, e.g.
     * 0xFF112233 becomes "ff332211".
     */
    public static String iconStyle(String label, float scale, int color) {
        String colorHdr = "";
        if (color != 0)
            colorHdr = String.format(Locale.US, "<color>%s</color>", Integer.toHexString(argbToAbgr(color)));
        return String.format(Locale.US,
                "<Style><IconStyle>%s<scale>%f</scale><Icon><href>%s</href></Icon></IconStyle></Style>",
                colorHdr, scale, label);
    }

    /**
     * Calls writeKml with no GPX attachment, no rename beyond fileName, media descriptions on and
     * forceTracks off, so which geometry folders appear depends on the kmlExportTracks and
     * kmlExportPaths settings.
     */
    public static boolean exportTrackKml(String folderPath, Track song, boolean kmz, String fileName, boolean dataImagenes, boolean resizeImages, boolean incrustaMultimedia) {
        return writeKml(folderPath, song, kmz, false, fileName, dataImagenes, resizeImages, incrustaMultimedia, true, false);
    }

    /**
     * kmz selects archive mode. gpxAtach stores a GPX copy in the files folder and leaves the
     * media table and HTML report out of the description. forceTracks always writes the Tracks
     * folder and suppresses the Paths folder. sKmzFileName, when non-null, renames the final file.
     * The media flags are passed through to writeMediaTable. Returns false after posting an error
     * if the temp folder cannot be created or anything in the writing block throws.
     */
    public static boolean writeKml(String folderPath, Track song, boolean kmz, boolean gpxAtach, String sKmzFileName, boolean dataImagenes, boolean resizeImages, boolean incrustaMultimedia, boolean addMediaDescription, boolean forceTracks) {
        final SimpleDateFormat iso8601Format;
        // Timestamps carry milliseconds and a literal Z, which is only correct because the
        // formatter is switched to UTC on the next line.
        iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Longitude and latitude get 9 decimals with preciseCoordinates, otherwise 7, while
        // altitudes always use %.2f. Locale.US keeps the decimal separator a dot, since commas
        // separate the values inside KML coordinates.
        String locFormatStr = Aplicacion.instance.settings.preciseCoordinates ? "%.9f" : "%.7f";
        String folderName;
        File fOutputKmz = null;
        File pathImages = null;
        if (kmz) {
            // The temp folder name comes from buildFileName(""). A leftover directory with that
            // name is deleted first so mkdir can succeed and stale files do not end up in the
            // archive.
            fOutputKmz = new File(Aplicacion.instance.getTempDir(), song.buildFileName(""));
            if (fOutputKmz.exists() && fOutputKmz.isDirectory()) {
                SafFileHelper.deleteRecursive(Aplicacion.instance, fOutputKmz, true);
            }
            // mkdir returns false whenever the entry already exists, so a leftover non-directory
            // of that name also stops the export here, before any output is written.
            if (!fOutputKmz.mkdir()) {
                Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_folder, fOutputKmz.getAbsolutePath()), 0, 3);
                return false;
            }

            // Every copied file goes under "files", and the KML refers to them as "files/<name>"
            // relative to doc.kml, which is how the paths resolve once zipped.
            pathImages = new File(fOutputKmz, "files");
            pathImages.mkdir();
            folderName = fOutputKmz.getAbsolutePath() + File.separator + "doc.kml";
            if (gpxAtach) {
                if (GpxWriter.saveGpxFile(pathImages.getAbsolutePath() + File.separator, song, false, false) && song.getSourcePath() != null) {
                    File f = new File(song.getSourcePath());
                    f.renameTo(new File(f.getParent(), "gpx.gpx"));
                }
            }
        } else {
            // In plain KML mode the file is written straight into folderPath, and pathImages stays
            // null.
            folderName = new File(folderPath, song.buildFileName(".kml")).getAbsolutePath();
        }
        // try-with-resources closes the writer on every path. Any exception, including one from
        // zipping or renaming below, lands in the catch and returns false before the temp-folder
        // deletion at the end.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(SafFileHelper.openOutputStreamFor(Aplicacion.instance, new File(folderName), false), "UTF8"))) {
            // The source path starts as the KML file, and KMZ mode later replaces it with the
            // archive path.
            song.setSourcePath(folderName);
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            bw.write("<kml xmlns=\"http://earth.google.com/kml/2.2\" xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
            bw.write("<!--\nowner: ");
            bw.write(Aplicacion.instance.getProcessLabel());
            bw.write("\ncreator: ");
            bw.write(Aplicacion.instance.getString(R.string.msg_acercade0));
            bw.write("\n-->\n");
            bw.write("<Document>\n");

            // Nombre
            bw.write("<name><![CDATA[");
            // Name and description go inside CDATA so markup characters in user text need no
            // entity escaping.
            bw.write(song.getName());
            bw.write("]]></name>\n");
            if (addMediaDescription) {
                // Descripción
                bw.write("<description><![CDATA[");
                bw.write(song.getDescription());
                // With a GPX attachment the description is only the track text. Otherwise a
                // newline separates it, when non-empty, from the KMZ media table and the HTML
                // report.
                if (!gpxAtach) {
                    if (!song.getDescription().isEmpty())
                        bw.write("\n");
                    if (kmz && !song.getOverlays().isEmpty()) {
                        writeMediaTable(song.getOverlays(), bw, pathImages, dataImagenes, resizeImages, incrustaMultimedia);
                        bw.write("\n");
                    }
                    bw.write(TrackReportHtml.buildTrackHtml(song, false));
                }
                bw.write("]]></description>\n");
            }
            // Estilos generales
            // StyleMap
            bw.write("<StyleMap id=\"multiTrack\"><Pair><key>normal</key><styleUrl>#multiTrack_n</styleUrl></Pair><Pair><key>highlight</key><styleUrl>#multiTrack_h</styleUrl></Pair></StyleMap>");   // estilo para mapa de tracks
            // Styles
            bw.write("<Style id=\"multiTrack_n\"><IconStyle><Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon></IconStyle><LineStyle><color>f0260abe</color><width>4</width></LineStyle><PolyStyle><fill>0</fill><outline>1</outline></PolyStyle></Style>");    // estilo para los tracks normal
            bw.write("<Style id=\"multiTrack_h\"><IconStyle><scale>1.2</scale><Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon></IconStyle><LineStyle><color>f0260abe</color><width>4</width></LineStyle><PolyStyle><fill>0</fill><outline>1</outline></PolyStyle></Style>");    // estilo para los tracks resaltado
            // Used as a set of waypoint type ids whose Style has already been written, so each
            // type gets one Style element whatever its number of waypoints.
            SparseIntArray waypointsStyles = new SparseIntArray();
            // estilos de los iconos de los waypoints, uno por tipo
            List<Waypoint> styleWps = new ArrayList<>(song.getWaypoints());
            if (song.getExtraWaypoints() != null)
                styleWps.addAll(song.getExtraWaypoints());
            for (Waypoint waypoint : styleWps) {
                if (waypointsStyles.get(waypoint.type, -1) == -1)
                    try {
                        WaypointIcon wi = Waypoint.getTypeRegistry().getTypeById(waypoint.type);
                        String href = wi.getIconUrl();
                        // In a KMZ, icons of type 2 that have a local file are copied into the files folder,
                        // and their href is made relative so the style resolves inside the KMZ.
                        if (kmz && wi.type == 2 && wi.getFilePath() != null) {
                            File src = new File(wi.getFilePath());
                            if (src.exists()) {
                                FileUtils.copyFromPath(src.getAbsolutePath(), new File(pathImages, src.getName()).getAbsolutePath());
                                href = "files/" + src.getName();
                            }
                        }
                        bw.write("<Style id=\"");
                        bw.write(String.valueOf(waypoint.type));
                        // $[name] and $[description] are KML entity placeholders that the viewer
                        // fills in from each placemark.
                        bw.write("\"><BalloonStyle><text><![CDATA[<p align=\"left\"><font size=\"+1\"><b>$[name]</b></font></p> <p align=\"left\">$[description]</p>]]></text>");
                        bw.write("</BalloonStyle><IconStyle><Icon><href>");
                        bw.write(href);
                        bw.write("</href></Icon><color>FFFFFFFF</color><colorMode>normal</colorMode>");
                        // The hotSpot at x 0.5, y 0 (fractions) anchors the icon at its bottom
                        // centre on the point.
                        bw.write("<hotSpot x=\"0.5\" xunits=\"fraction\" y=\"0\" yunits=\"fraction\" /></IconStyle><LabelStyle><color>FFFFFFFF</color></LabelStyle></Style>\n");
                        waypointsStyles.put(waypoint.type, waypoint.type);
                    } catch (Exception ignore) {
                    }
            }
            // multimedia de track
            writeExtendedData(bw, song.getOverlays(), true);
            // The Waypoints folder is written only when either list has entries.
            if (!song.getWaypoints().isEmpty() || (song.getExtraWaypoints() != null && !song.getExtraWaypoints().isEmpty())) {
                bw.write("<Folder>\n");
                bw.write("<name>Waypoints</name>\n");
                List<Waypoint> allWps = new ArrayList<>(song.getWaypoints());
                if (song.getExtraWaypoints() != null)
                    allWps.addAll(song.getExtraWaypoints());
                for (Waypoint waypoint : allWps) {
                    // GroundOverlay waypoints become GroundOverlay elements instead of placemarks.
                    // Each one is built in a StringWriter first, so an IOException drops that
                    // overlay's partial XML and the loop moves on.
                    if (waypoint instanceof GroundOverlay) {
                        try {
                            StringWriter sw = new StringWriter();
                            BufferedWriter ow = new BufferedWriter(sw);
                            // An ImageOverlay copies its map-source image. Any other GroundOverlay
                            // has its bitmap written as a PNG.
                            if (waypoint instanceof ImageOverlay) {
                                writeImageOverlay(ow, (ImageOverlay) waypoint, pathImages);
                            } else {
                                writeViewshedOverlay(ow, (GroundOverlay) waypoint, pathImages);
                            }
                            ow.flush();
                            bw.write(sw.toString());
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                    } else {
                        bw.write("<Placemark>\n");
                        bw.write("<TimeStamp>\n");
                        bw.write("<when>");
                        Date t = waypoint.date;
                        // A waypoint without a date gets the export time, so every placemark
                        // carries a TimeStamp.
                        if (t == null)
                            t = new Date();
                        bw.write(iso8601Format.format(t));
                        bw.write("</when>\n");
                        bw.write("</TimeStamp>\n");
                        // Name
                        bw.write("<name><![CDATA[");
                        bw.write(waypoint.getName());
                        bw.write("]]></name>\n");

                        // Descripcion
                        bw.write("<description><![CDATA[");
                        bw.write(waypoint.getDescription());
                        // The media table is only built in KMZ mode, where the files it refers to
                        // are copied next to doc.kml.
                        if (kmz && !waypoint.getOverlays().isEmpty()) {
                            if (!waypoint.getDescription().isEmpty())
                                bw.write("\n");
                            writeMediaTable(waypoint.getOverlays(), bw, pathImages, dataImagenes, resizeImages, incrustaMultimedia);
                        }
                        bw.write("]]></description>\n");
                        // A GeoPhoto with an image path gets an inline icon style that uses that
                        // path as href and variant as tint. Every other waypoint points at the
                        // shared per-type style written above.
                        if (waypoint instanceof GeoPhoto && ((GeoPhoto) waypoint).imagePath != null) {
                            bw.write(iconStyle(((GeoPhoto) waypoint).imagePath, 1.0f, ((GeoPhoto) waypoint).variant));
                        } else {
                            // Estilo de Icono
                            bw.write("<styleUrl>#");
                            bw.write(String.valueOf(waypoint.type));
                            bw.write("</styleUrl>\n");
                        }
                        // multimedia
                        bw.write("<ExtendedData>\n");
                        writeExtendedData(bw, waypoint.getOverlays(), false);
                        bw.write("<om:minZoomLevel>");
                        bw.write(String.valueOf(waypoint.minZoom));
                        bw.write("</om:minZoomLevel>\n");
                        bw.write("<om:maxZoomLevel>");
                        bw.write(String.valueOf(waypoint.maxZoom));
                        bw.write("</om:maxZoomLevel>\n");
                        bw.write("</ExtendedData>\n");
                        //punto
                        bw.write("<Point>\n");
                        bw.write("<altitudeMode>");
                        // The same altitudeMode setting applies to waypoint points and to path
                        // geometry below.
                        bw.write(Aplicacion.instance.settings.altitudeClampToGround ? "clampToGround" : "absolute");
                        bw.write("</altitudeMode>\n");
                        bw.write("<coordinates>");
                        // KML orders coordinates as longitude, latitude, altitude.
                        bw.write(String.format(Locale.US, locFormatStr, (waypoint.longitude)));
                        bw.write(",");
                        bw.write(String.format(Locale.US, locFormatStr, (waypoint.latitude)));
                        bw.write(",");
                        bw.write(String.format(Locale.US, "%.2f", (waypoint.altitude)));
                        bw.write("</coordinates>\n");
                        bw.write("</Point>\n");
                        // cierre
                        bw.write("</Placemark>\n");
                    }
                }
                // The folder's visibility element follows its placemarks.
                bw.write("<visibility>1</visibility>\n");
                bw.write("</Folder>\n");
            }


            //tracks
            if (song.getCurrent() != null) {
                //tracks grabados
                if (Aplicacion.instance.settings.kmlExportTracks
                        || forceTracks) {
                    bw.write("<Folder>\n");
                    bw.write("<name>Tracks</name>\n");
                    for (TrackPath path : song.getSegments()) {
                        if (path.size() == 0) continue;
                        bw.write("<Placemark>\n");
                        bw.write("<name><![CDATA[");
                        bw.write(path.getName() != null ? path.getName() : "");
                        bw.write("]]></name>\n");
                        bw.write("<description><![CDATA[");
                        bw.write(path.getDescription() != null ? path.getDescription() : "");
                        if (kmz && !path.getOverlays().isEmpty()) {
                            if (path.getDescription() != null && !path.getDescription().isEmpty())
                                bw.write("\n");
                            writeMediaTable(path.getOverlays(), bw, pathImages, dataImagenes, resizeImages, incrustaMultimedia);
                        }
                        bw.write("]]></description>\n");
                        bw.write("<styleUrl>#multiTrack</styleUrl>\n");
                        writeExtendedData(bw, path.getOverlays(), true);
                        bw.write("<gx:Track>\n");
                        StringBuilder timeRds = new StringBuilder();
                        StringBuilder coordRds = new StringBuilder();
                        // releaseReadLock runs in finally, so the path is released even if
                        // formatting a point throws. Each readPoints loop here is paired with
                        // exactly one release.
                        try {
                            for (TrackPoint2 tp : path.readPoints()) {
                                timeRds.append("<when>");
                                timeRds.append(iso8601Format.format(tp.time));
                                timeRds.append("</when>\n");
                                coordRds.append("<gx:coord>");
                                coordRds.append(String.format(Locale.US, locFormatStr, (tp.longitude)));
                                coordRds.append(" ");
                                coordRds.append(String.format(Locale.US, locFormatStr, (tp.latitude)));
                                coordRds.append(" ");
                                coordRds.append(String.format(Locale.US, "%.2f", (tp.altitude)));
                                coordRds.append("</gx:coord>\n");
                            }
                        } finally {
                            path.releaseReadLock();
                        }
                        bw.write(timeRds.toString());
                        bw.write(coordRds.toString());
                        bw.write("</gx:Track>\n");
                        bw.write("</Placemark>\n");
                    }
                    bw.write("<open>0</open>\n");
                    bw.write("<visibility>1</visibility>\n");
                    bw.write("</Folder>\n");
                }
                // The Paths folder holds static styled geometry without timestamps. It is skipped
                // whenever forceTracks is set.
                if (Aplicacion.instance.settings.kmlExportPaths
                        && !forceTracks) {
                    //paths grabados
                    bw.write("<Folder>\n");
                    bw.write("<name>Paths</name>\n");
                    for (TrackPath path : song.getSegments()) {
                        if (path.size() == 0) continue;
                        bw.write("<Placemark>\n");

                        bw.write("<name><![CDATA[");
                        bw.write(path.getName() != null ? path.getName() : "");
                        bw.write("]]></name>\n");

                        bw.write("<description><![CDATA[");
                        bw.write(path.getDescription() != null ? path.getDescription() : "");
                        bw.write("]]></description>\n");

                        bw.write("<Style>");

                        bw.write("<LineStyle>");
                        bw.write("<color>");
                        // The line color uses the same ARGB-to-ABGR conversion as icons.
                        bw.write(Integer.toHexString(argbToAbgr(path.lineColor)));
                        bw.write("</color>");
                        bw.write("<width>");
                        // The on-screen width is divided by the display density, e.g. width 8 with
                        // density 2 is written as "4.00".
                        bw.write(String.format(Locale.US, "%.2f", path.lineWidth / Aplicacion.instance.settings.density));
                        bw.write("</width>");
                        bw.write("</LineStyle>");

                        bw.write("<PolyStyle>");
                        bw.write("<color>");
                        // The polygon fill color is taken from colorIndex, converted the same way.
                        bw.write(Integer.toHexString(argbToAbgr(path.colorIndex)));
                        bw.write("</color>");
                        bw.write("<fill>");
                        // Fill is "1" only when the path is drawn as an area (closed or showArea)
                        // and fillEnabled is set, e.g. closed with fillEnabled false gives "0".
                        bw.write((path.closed || path.showArea) && path.fillEnabled ? "1" : "0");
                        bw.write("</fill>");
                        bw.write("<outline>1</outline>");
                        bw.write("</PolyStyle>");

                        bw.write("</Style>\n");
                        writeExtendedData(bw, path.getOverlays(), true);
                        if (path.closed || path.showArea) {
                            bw.write("<Polygon><outerBoundaryIs><LinearRing>\n");
                        } else {
                            bw.write("<LineString>\n");
                        }
                        bw.write("<altitudeMode>");
                        bw.write(Aplicacion.instance.settings.altitudeClampToGround ? "clampToGround" : "absolute");
                        bw.write("</altitudeMode>\n");
                        // Each point is one "lon,lat,alt" tuple on its own line, which is the
                        // whitespace-separated form KML coordinates use.
                        bw.write("<coordinates>\n");
                        try {
                            for (TrackPoint2 itp : path.readPoints()) {
                                bw.write(String.format(Locale.US, locFormatStr, (itp.longitude)));
                                bw.write(",");
                                bw.write(String.format(Locale.US, locFormatStr, (itp.latitude)));
                                bw.write(",");
                                bw.write(String.format(Locale.US, "%.2f", (itp.altitude)));
                                bw.write("\n");
                            }
                        } finally {
                            path.releaseReadLock();
                        }
                        bw.write("</coordinates>\n");
                        // tessellate lets a clamped line follow the terrain between points.
                        bw.write("<tessellate>1</tessellate>\n");
                        if (path.closed || path.showArea) {
                            bw.write("</LinearRing></outerBoundaryIs></Polygon>\n");
                        } else {
                            bw.write("</LineString>\n");
                        }
                        bw.write("</Placemark>\n");
                    }
                    bw.write("<open>0</open>\n");
                    bw.write("<visibility>1</visibility>\n");
                    bw.write("</Folder>\n");
                }
            }
            // Document-level open and visibility flags come after all folders.
            bw.write("<open>1</open>\n");
            bw.write("<visibility>1</visibility>\n");

            // datos extra
            bw.write("<ExtendedData>\n");
            // The track's typeId is written as an om:TrackType attribute, with subtype always 0.
            bw.write("<om:TrackType type=\"");
            bw.write(String.valueOf(song.typeId));
            bw.write("\" subtype=\"0\" />");
            bw.write("</ExtendedData>\n");


            bw.write(" </Document>\n");
            bw.write("</kml>\n");
            bw.flush();

            if (kmz) {
                // From pathImages, e.g. <temp>/<name>/files, this gives <temp>/<name>.kmz. That is
                // a sibling of the folder being zipped, so the archive is not written inside its
                // own input.
                song.setSourcePath(pathImages.getAbsoluteFile().getParentFile().getParent() + File.separator + pathImages.getParentFile().getName() + ".kmz");
                Unzipper uz = new Unzipper();
                // zipFolder packs the whole temp folder, doc.kml plus files/, into the archive
                // path just computed.
                uz.zipFolder(pathImages.getAbsoluteFile().getParent(), song.getSourcePath(), false);
                File tempf = new File(song.getSourcePath());
                File realOut = new File(folderPath, tempf.getName());
                // The archive is moved into folderPath under the same name unless it is already
                // there, and the source path follows it.
                if (!tempf.equals(realOut)) {
                    SafFileHelper.renameFile(Aplicacion.instance, tempf, realOut);
                    song.setSourcePath(realOut.getAbsolutePath());
                }
            }
            // The final KML or KMZ is handed to scanMedia before the optional rename below.
            FileUtils.scanMedia(new File(song.getSourcePath()), Aplicacion.instance);
            if (sKmzFileName != null) {
                // el archivo se tiene que renombrar
                File lastFile = new File(song.getSourcePath());
                SafFileHelper.renameFile(Aplicacion.instance, lastFile, new File(lastFile.getParent(), sKmzFileName));
            }
        } catch (Exception e) {
            // "KM..." stands in when the exception carries no message.
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_write_file, e.getMessage() != null ? e.getMessage() : "KM..."), 0, 3);
            return false;
        }
        if (kmz) {
            // Removes the temp folder with doc.kml and the copied media. The .kmz lies beside that
            // folder, not inside it, so it is unaffected.
            deleteRecursively(pathImages.getAbsoluteFile().getParentFile());
        }
        return true;
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. A null listFiles
     * result (not a directory, or an I/O error) just skips the children, and delete results are
     * ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    /**
     * Swaps the red and blue bytes while keeping alpha and green: 0xAARRGGBB becomes 0xAABBGGRR,
     * the byte order KML colors use. For example, 0x80FF0000 becomes 0x800000FF. The & 0xFF after
     * each >> removes sign bits copied by the arithmetic shift when alpha is 0x80 or more.
     */
    public static int argbToAbgr(int argbColor) {
        return ((argbColor & 0xFF) << 16) | (((argbColor >> 24) & 0xFF) << 24) | (((argbColor >> 8) & 0xFF) << 8) | ((argbColor >> 16) & 0xFF);
    }

    /**
     * Writes only KEY_VALUE entries, each as SimpleData with splitKeyValue's [0] as name and [1]
     * as content. It writes nothing for an empty list or one without such entries, so no empty
     * ExtendedData appears. includeExtData decides whether this method adds the ExtendedData
     * wrapper itself.
     */
    public static void writeExtendedData(final BufferedWriter bw, final List<MediaOpener> listMedia, boolean includeExtData) throws IOException {
        if (listMedia.isEmpty()) return;
        boolean sdRequired = false;
        // comprueba si hay algún par clave-valor
        for (MediaOpener media : listMedia) {
            if (media.mediaType == MediaOpener.MediaType.KEY_VALUE) {
                sdRequired = true;
                break;
            }
        }
        if (!sdRequired) return;
        if (includeExtData)
            bw.write("<ExtendedData>\n");
        for (MediaOpener media : listMedia) {
            if (media.mediaType != MediaOpener.MediaType.KEY_VALUE) continue;
            bw.write("<SimpleData name=\"");
            String[] sd = MediaUtils.splitKeyValue(media);
            bw.write(sd[0]);
            bw.write("\">");
            bw.write(sd[1]);
            bw.write("</SimpleData>");
        }
        if (includeExtData)
            bw.write("</ExtendedData>\n");
    }

    /**
     * Builds an HTML table for a description's CDATA. The file name is the last segment of the
     * media path split on File.separator, e.g. "/sdcard/x/photo.jpg" gives "photo.jpg", which is
     * stored and referenced as files/photo.jpg.
     */
    public static void writeMediaTable(List<MediaOpener> listMedia, BufferedWriter bw, File rootPathImages, boolean dataImagenes, boolean resizeImages, boolean incrustaMultimedia) throws IOException {
        if (listMedia.isEmpty()) return;
        bw.write("<table border=\"1\">\n");
        for (MediaOpener media : listMedia) {
            String[] parts = media.getPath().split(File.separator);
            // split drops trailing empty strings, so a path made only of separators, such as "/",
            // yields an empty array and is skipped.
            if (parts.length == 0) continue;
            switch (media.mediaType) {
                case IMAGEN:
                    try {
                        // Images appear only with dataImagenes. The row is written after the copy,
                        // so an entry whose copy throws gets no row.
                        if (dataImagenes) {
                            // The full-size file is copied only when neither the global reduce
                            // setting ("kmz_compress") nor resizeImages asks for reduction. Otherwise a thumbnail
                            // of kmzMaxDim is stored under the same name.
                            if (!Aplicacion.instance.settings.kmzCompress && !resizeImages) {
                                FileUtils.copyFromPath(media.getPath(), rootPathImages.getAbsolutePath() + File.separator + parts[parts.length - 1]);
                            } else {
                                FileUtils.downloadThumbnail(media.getPath(), rootPathImages.getAbsolutePath() + File.separator + parts[parts.length - 1], Aplicacion.instance.settings.kmzMaxDim);
                            }
                            bw.write("<tr><td>\n");
                            bw.write("<img width=\"");
                            bw.write("400");
                            bw.write("\" src=\"files/");
                            bw.write(parts[parts.length - 1]);
                            bw.write("\" />");
                            bw.write("</td></tr>\n");
                        }
                    } catch (Exception e) {
                    }
                    break;
                case VIDEO:
                case AUDIO:
                    // Video and audio are copied at full size and embedded only when
                    // incrustaMultimedia is set; otherwise they are left out of the table.
                    if (incrustaMultimedia) {
                        try {
                            bw.write("<tr><td>\n");
                            FileUtils.copyFromPath(media.getPath(), rootPathImages.getAbsolutePath() + File.separator + parts[parts.length - 1]);
                            bw.write("<embed src=\"files/");
                            bw.write(parts[parts.length - 1]);
                            bw.write("\" />");
                            bw.write("</td></tr>\n");
                        } catch (Exception e) {
                        }
                    }
                    break;
                case TEXTO:
                case FORM:
                case KEY_VALUE:
                    // Text, form and key-value entries put their path string into the cell as it
                    // stands, without copying any file.
                    bw.write("<tr><td>\n");
                    bw.write(media.getPath());
                    bw.write("</td></tr>\n");
                    break;
            }

        }
        bw.write("</table>\n");
    }

    /**
     * The image file name is the map source path joined directly to its code, with no separator
     * added. When that file exists it is copied into the files folder; otherwise the href is left
     * empty.
     */
    public static void writeImageOverlay(BufferedWriter outputStreamWriter, ImageOverlay waypoint, File pathImages) throws IOException {
        outputStreamWriter.write("<GroundOverlay>\n");
        outputStreamWriter.write("<name><![CDATA[");
        outputStreamWriter.write(waypoint.getName());
        outputStreamWriter.write("]]></name>\n");
        outputStreamWriter.write("<description><![CDATA[");
        outputStreamWriter.write(waypoint.getDescription());
        outputStreamWriter.write("]]></description>\n");
        outputStreamWriter.write("<Icon>\n");
        outputStreamWriter.write("<href>\n");
        final MapSource ms = waypoint.getState();
        File pathImg = new File(ms.getPath() + ms.getCode());
        if (pathImg.exists()) {
            FileUtils.copyFromPath(pathImg.getAbsolutePath(), new File(pathImages, pathImg.getName()).getAbsolutePath());
            outputStreamWriter.write("files/" + pathImg.getName());
        }
        outputStreamWriter.write("</href>\n");
        outputStreamWriter.write("</Icon>\n");
        outputStreamWriter.write("<gx:LatLonQuad>\n");
        outputStreamWriter.write("<coordinates>\n");
        // Only the first tile's corners place the overlay. They are written in index order 3, 1,
        // 2, 0, and gx:LatLonQuad reads its four corners counter-clockwise from the lower-left, so
        // changing that order moves or flips the image.
        TileInfo tileInfo = ms.tiles[0];
        outputStreamWriter.write(tileInfo.getCorner(3).longitude + "," + tileInfo.getCorner(3).latitude + "\n");
        outputStreamWriter.write(tileInfo.getCorner(1).longitude + "," + tileInfo.getCorner(1).latitude + "\n");
        outputStreamWriter.write(tileInfo.getCorner(2).longitude + "," + tileInfo.getCorner(2).latitude + "\n");
        outputStreamWriter.write(tileInfo.getCorner(0).longitude + "," + tileInfo.getCorner(0).latitude + "\n");
        outputStreamWriter.write("</coordinates>\n");
        outputStreamWriter.write("</gx:LatLonQuad>\n");
        outputStreamWriter.write("</GroundOverlay>\n");
    }

    public static void writeViewshedOverlay(BufferedWriter bufferedWriter, GroundOverlay waypoint, File pathImages) throws IOException {
        bufferedWriter.write("<GroundOverlay>\n");
        bufferedWriter.write("<name><![CDATA[");
        bufferedWriter.write(waypoint.getName());
        bufferedWriter.write("]]></name>\n");
        bufferedWriter.write("<description><![CDATA[");
        bufferedWriter.write(waypoint.getDescription());
        bufferedWriter.write("]]></description>\n");
        bufferedWriter.write("<Icon>\n");
        bufferedWriter.write("<href>\n");
        final File dest = new File(pathImages, "viewshed.png");
        // The bitmap is stored as files/viewshed.png. PNG is lossless, so the quality argument 0
        // does not reduce it.
        try (FileOutputStream os = new FileOutputStream(dest)) {
            waypoint.bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
        }
        bufferedWriter.write("files/" + dest.getName());
        bufferedWriter.write("</href>\n");
        bufferedWriter.write("</Icon>\n");
        bufferedWriter.write("<gx:LatLonQuad>\n");
        bufferedWriter.write("<coordinates>\n");
        // Element [1] of each point array is written in the longitude slot and [0] in the latitude
        // slot. The points go out in the order D, C, B, A to form the LatLonQuad.
        bufferedWriter.write(waypoint.getPointD()[1] + "," + waypoint.getPointD()[0] + "\n");
        bufferedWriter.write(waypoint.getPointC()[1] + "," + waypoint.getPointC()[0] + "\n");
        bufferedWriter.write(waypoint.getPointB()[1] + "," + waypoint.getPointB()[0] + "\n");
        bufferedWriter.write(waypoint.getPointA()[1] + "," + waypoint.getPointA()[0] + "\n");
        bufferedWriter.write("</coordinates>\n");
        bufferedWriter.write("</gx:LatLonQuad>\n");
        bufferedWriter.write("</GroundOverlay>\n");

    }
}
