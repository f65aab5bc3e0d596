/*
 * Reads a shapefile into a Track. The coordinate system comes from the sibling .prj file, or is
 * EPSG:4326 after two toasts when that file is absent. All rows of a sibling .dbf file are read up
 * front, and shape record n takes the dump of row n as its description. Point records become
 * waypoints, and each part of a polyline or polygon becomes its own track segment. Any exception
 * posts a read error and yields null, as does a coordinate system that cannot be read.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.obrenix.proj4j.wkt.Wkt;

public abstract class ShapefileLoader {

    public static Track load(String path) {
        Track track = new Track();
        TrackImport.setTrackNameFromPath(track, path);
        List<Waypoint> li = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(path)) {
            ReaderSettings settings = new ReaderSettings();
            settings.setLimit(500000);
            ShapefileReader reader = new ShapefileReader(fis, settings);
            // Both case forms of the extension are swapped, so roads.shp gives roads.prj and
            // ROADS.SHP gives ROADS.PRJ.
            String prjPath = path.replace(".shp", ".prj").replace(".SHP", ".PRJ");
            File prjFile = new File(prjPath);
            CoordinateReferenceSystem crs;
            if (!prjFile.exists()) {
                Aplicacion.instance.showToastResourceOnMain(R.string.using_4326, 1, 4);
                Aplicacion.instance.showToastResourceOnMain(R.string.using_4326_2, 1, 4);
                crs = (new CRSFactory()).createFromName("EPSG:4326");
            } else {
                crs = readCrs(prjFile);
            }

            // readCrs gives null when no line parses or reading fails. This return skips the error
            // message, and the input stream is still closed.
            if (crs == null) {
                return null;
            }

            CrsProjector projector = new CrsProjector(crs);
            // Shared output buffer for every projection call; each point's result is read back
            // from it before the next point overwrites it.
            double[] prj = new double[]{0.0D, 0.0D};
            // Attribute rows of the .dbf file, matched to the shapes by their index
            List<DbfRecord> recs = new ArrayList<>();
            String dbfPath = path.replace(".shp", ".dbf").replace(".SHP", ".DBF");
            File dbfFile = new File(dbfPath);
            // Without a .dbf file, recs stays empty and every description stays empty.
            if (dbfFile.exists()) {
                try {
                    DbfRecordReader r = new DbfRecordReader(dbfFile);

                    try {
                        r.getHeader();

                        DbfRecord rec;
                        while ((rec = r.readRecord()) != null) {
                            recs.add(rec);
                        }
                    } catch (Throwable readError) {
                        try {
                            r.close();
                        } catch (Throwable closeError) {
                            readError.addSuppressed(closeError);
                        }

                        throw readError;
                    }

                    r.close();
                } catch (IOException ignored) {
                }
            }

            // rowNum rises for every shape record, handled or not, so dbf row n stays paired with
            // shape record n; records past the last row get no description.
            int recSize = recs.size();
            int rowNum = 0;

            while (true) {
                SessionHolder rec = reader.nextRecord();
                if (rec == null) {
                    break;
                }

                String desc = "";
                switch (rec.getSession()) {
                    case POINT:
                    case POINT_Z:
                    case POINT_M: {
                        OriginRecord r = (OriginRecord) rec;
                        double lng = r.getOriginX();
                        double lat = r.getOriginY();
                        // Each coordinate goes through applyInverse and then applyForward, both
                        // writing into prj; the constructors below take prj[1] before prj[0].
                        projector.applyInverse(lng, lat, prj);
                        projector.applyForward(prj[0], prj[1], prj);
                        Waypoint wpt = new GeoPhoto(track, 0, 0, prj[1], prj[0], 0.0F, new Date(), 0, "", "");
                        if (rowNum < recSize) {
                            // A failing dumpRecord leaves the description unset rather than
                            // dropping the point.
                            try {
                                wpt.setDescription(recs.get(rowNum).dumpRecord());
                            } catch (Exception ignored) {
                            }
                        }

                        li.add(wpt);
                        break;
                    }
                    case MULTIPOINT:
                    case MULTIPOINT_Z:
                    case MULTIPOINT_M: {
                        // desc is reset to empty for each record, so a record without a row gets
                        // no text left over from an earlier record.
                        if (rowNum < recSize) {
                            try {
                                desc = recs.get(rowNum).dumpRecord();
                            } catch (Exception ignored) {
                            }
                        }

                        List<Waypoint> pts = new ArrayList<>();
                        AbstractMultiPointShape r2line = (AbstractMultiPointShape) rec;
                        ShapePoint[] arr = r2line.getPoints();
                        int count = arr.length;

                        for (int j = 0; j < count; ++j) {
                            ShapePoint po = arr[j];
                            double lng = po.getX();
                            double lat = po.getY();
                            projector.applyInverse(lng, lat, prj);
                            projector.applyForward(prj[0], prj[1], prj);
                            Waypoint wpt3 = new GeoPhoto(track, 0, 0, prj[1], prj[0], 0.0F, new Date(), 0, "", "");
                            wpt3.setDescription(desc);
                            pts.add(wpt3);
                        }

                        track.setWaypoints(pts);
                        break;
                    }
                    case POLYLINE:
                    case POLYLINE_Z:
                    case POLYLINE_M:
                    case POLYGON:
                    case POLYGON_Z:
                    case POLYGON_M: {
                        PolygonShape r3 = (PolygonShape) rec;
                        if (rowNum < recSize) {
                            try {
                                desc = recs.get(rowNum).dumpRecord();
                            } catch (Exception ignored) {
                            }
                        }

                        // Each part gets its own segment, and all of them carry the same record
                        // description.
                        for (int i = 0; i < r3.getPartCount(); ++i) {
                            ShapePoint[] path2 = r3.getPart(i);
                            TrackPath trseg = track.startNewSegment();
                            trseg.setDescription(desc);
                            TrackPoint2 lastpoint = null;
                            List<TrackPoint2> li2 = new ArrayList<>();
                            int pointCount = path2.length;

                            for (int j = 0; j < pointCount; ++j) {
                                ShapePoint po = path2[j];
                                double lng = po.getX();
                                double lat = po.getY();
                                projector.applyInverse(lng, lat, prj);
                                projector.applyForward(prj[0], prj[1], prj);
                                // Each point is linked to the one before it; the first point of a
                                // part gets null, so links never cross parts.
                                TrackPoint2 trpt2 = new TrackPoint2(prj[1], prj[0], 0.0F, 0L, lastpoint);
                                li2.add(trpt2);
                                lastpoint = trpt2;
                            }

                            trseg.setPoints(li2);
                            trseg.checkClosed();
                        }
                        break;
                    }
                    default:
                        break;
                }

                ++rowNum;
            }
        } catch (Exception e) {
            Aplicacion app = Aplicacion.instance;
            // The error text reuses the CSV read message, with csv replaced by shp in both cases.
            app.postErrorMessage(app.getString(R.string.error_file_r).replace("csv", "shp").replace("CSV", "SHP"), 0, 3);
            return null;
        }

        // The list of point-record waypoints is set on the track after the loop, and then the
        // track is marked loaded.
        track.setWaypoints(li);
        track.setLoaded(true);
        return track;
    }

    /**
     * Returns the coordinate system built from the proj4 parameters of the first .prj line that
     * Wkt.parse accepts. Reaching the end of the file before such a line, or an IOException, gives
     * null.
     */
    public static CoordinateReferenceSystem readCrs(File prjFile) {
        try (BufferedReader reader = new BufferedReader(new FileReader(prjFile))) {

            String line;
            Wkt.PROJ4PARAM param;
            do {
                if ((line = reader.readLine()) == null) {
                    return null;
                }

                param = Wkt.parse(line);
            } while (param == null);

            String proj4def = param.toProj4Params();
            CoordinateReferenceSystem crs = (new CRSFactory()).createFromParameters("noname", proj4def);
            return crs;
        } catch (IOException ignored) {
            return null;
        }
    }
}
