/*
 * Stores tracks with their segments and points, waypoints, media attachments, OSM tag data, folder
 * names and sensor readings in one SQLite file under the app storage directory, through a single
 * shared TrackDatabase instance. Public methods bracket their work in openDb/closeDb. Because
 * those calls nest through openCount, helpers called from inside another operation reuse the same
 * handle, and only the outermost closeDb closes it. Multi-table writes mostly run in a transaction
 * on db. Readers rebuild Track, TrackPath and Waypoint objects from cursors by fixed column
 * position, so each query's projection order and the reader's indexes must change together. Most
 * failures are caught and shown as a toast rather than thrown, and building the instance migrates
 * the schema when the stored version is below 31.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrackDatabase {

    /**
     * The one handle shared by every method. openDb and createDatabase replace it, and methods
     * that take no SQLiteDatabase argument use it directly, so they need a caller that has already
     * called openDb.
     */
    public SQLiteDatabase db;

    /**
     * Fixed once, when the instance is built, from the app storage directory. Both the open path
     * in openDb and createDatabase use it.
     */
    public final String dbPath = Aplicacion.instance.getStorageDir() + AppConstants.SEPARATOR + "oruxmapstracks.db";

    // Reference count of nested openDb()/closeDb() calls
    public int openCount;

    /**
     * Holder idiom: INSTANCE is created when this class is first initialized, which the JVM does
     * once, on the first get(). The constructor, with its version check and possible migration,
     * therefore runs on the first getInstance call and not when TrackDatabase itself is loaded.
     */
    public abstract static class InstanceHolder {
        public static final TrackDatabase INSTANCE = new TrackDatabase();

        public static TrackDatabase get() {
            return INSTANCE;
        }
    }

    public static TrackDatabase getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Reads the JSON kept in track_bun under the track's id and merges it into the track's extras
     * Bundle. It uses the handle passed in and never opens the database itself, so the caller must
     * hold it open. Any failure, including a bad JSON row, ends in the sqlite error toast and
     * leaves extras as they were.
     */
    public final void loadTrackBundle(Track track, SQLiteDatabase sQLiteDatabase) {
        try {
            Cursor rawQuery =
                    sQLiteDatabase.rawQuery("SELECT tkdata FROM track_bun WHERE _id=" + track.dbId, null);
            try {
                int count = rawQuery.getCount();
                // The query is keyed by _id, so this normally runs at most once. A row whose
                // tkdata is null is skipped, which matches the row saveTrackBundle writes when
                // serialization failed.
                for (int i = 0; i < count; i++) {
                    rawQuery.moveToNext();
                    String string = rawQuery.getString(0);
                    if (string != null) {
                        Gson create = new GsonBuilder()
                                .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                                .create();
                        Bundle bundle = create.fromJson(string, Bundle.class);
                        // The slope segments travel inside the bundle as a nested JSON string
                        // under "slp_sgmts". The key is removed before the putAll below, so extras
                        // never receive the raw string, only the parsed list on the track.
                        String string2 = bundle.getString("slp_sgmts");
                        if (string2 != null) {
                            bundle.remove("slp_sgmts");
                            try {
                                // A bad slope list is ignored on its own, without aborting the
                                // rest of the bundle. An empty list does not replace slope
                                // segments the track already has.
                                List list = (List) create.fromJson(string2, new TypeToken<List<SlopeSegment>>() {}.getType());
                                if (!SlopeSegment.isEmpty(list)) {
                                    track.setSlopeSegments(list);
                                }
                            } catch (Exception unused) {
                            }
                        }
                        track.getExtras().putAll(bundle);
                    }
                }
            } catch (Throwable th2) {
                if (rawQuery != null) {
                    try {
                        rawQuery.close();
                    } catch (Throwable th3) {
                        th2.addSuppressed(th3);
                    }
                }
                throw th2;
            }
            rawQuery.close();
        } catch (Exception unused2) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * Returns the raw tracktb blob of one track row. It returns null when the row does not exist,
     * when the column is null, or when the query fails (after a toast).
     */
    public synchronized byte[] getTrackBlob(long j) {
        byte[] blob = null;
        try {
            openDb();
            Cursor query = db.query(
                    true, "tracks", new String[] {"tracktb"}, "_id=" + j, null, null, null, null, null);
            try {
                if (query.getCount() > 0) {
                    query.moveToNext();
                    blob = query.getBlob(0);
                }
            } catch (Throwable th2) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th3) {
                        th2.addSuppressed(th3);
                    }
                }
                throw th2;
            }
            query.close();
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
        return blob;
    }

    /**
     * Reads the first column of the first row of the version table. -1 means unknown: a failing
     * open, a missing table and an empty table all leave it at -1, because on an empty cursor
     * moveToNext returns false and getInt then throws into the inner catch.
     */
    public final int getDbVersion() {
        int i = -1;
        try {
            try {
                openDb();
                try {
                    Cursor query = db.query("version", null, null, null, null, null, null);
                    try {
                        query.moveToNext();
                        i = query.getInt(0);
                    } catch (Throwable th2) {
                        if (query != null) {
                            try {
                                query.close();
                            } catch (Throwable th3) {
                                th2.addSuppressed(th3);
                            }
                        }
                        throw th2;
                    }
                    query.close();
                } catch (Exception unused) {
                }
            } finally {
                closeDb();
            }
        } catch (SQLiteException unused2) {
        }
        return i;
    }

    /**
     * Lists the media attached under one owner key of the ext table. The key is a waypoint id, a
     * negated segment id, or the track key from saveTrackExtensions. It needs db already open.
     * With no rows it returns the immutable Collections.emptyList, so callers must not add to it.
     * On a failing row it returns the entries read before it.
     */
    public final List getExtensions(long j) {
        List arrayList = null;
        try {
            Cursor query = db.query(
                    true,
                    "ext",
                    new String[] {"_id", "extpoi", "exttipo", "extsubtipo", "extdata", "exttrack"},
                    "extpoi=" + j,
                    null,
                    null,
                    null,
                    null,
                    null);
            try {
                int count = query.getCount();
                for (int i = 0; i < count; i++) {
                    query.moveToNext();
                    // Columns 2, 4 and 3 are exttipo, extdata and extsubtipo, as buildExtValues
                    // writes them. exttipo is stored as an enum ordinal and is turned back through
                    // MediaType.values(), so reordering that enum changes what existing rows mean.
                    MediaOpener ox = new MediaOpener(
                            MediaOpener.MediaType.values()[query.getInt(2)],
                            query.getString(4),
                            query.getInt(3));
                    if (arrayList == null) {
                        arrayList = new ArrayList();
                    }
                    arrayList.add(ox);
                }
            } catch (Throwable th2) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th3) {
                        th2.addSuppressed(th3);
                    }
                }
                throw th2;
            }
            query.close();
        } catch (Exception unused) {
        }
        return arrayList == null ? Collections.emptyList() : arrayList;
    }

    /**
     * Loads one waypoint by row id with the 28-column projection that readPoi indexes into, or
     * returns null if there is no such row. Only SQLiteException is swallowed here. Other failures
     * pass to the caller after closeDb. The track argument becomes the waypoint's owner, and z is
     * handed to readPoi as its z2 flag.
     */
    public final Waypoint loadPoi(Track track, long j, boolean z) {
        Waypoint waypoint;
        try {
            openDb();
            waypoint = null;
            try {
                Cursor query = db.query(
                        true,
                        "pois",
                        new String[] {
                            "_id",
                            "poiname",
                            "poidescr",
                            "poilat",
                            "poilon",
                            "poialt",
                            "poitime",
                            "poitipo",
                            "poiuri",
                            "poitrack",
                            "poicache",
                            "poifounddate",
                            "poinotes",
                            "poiurl",
                            "poiurlname",
                            "poifolder",
                            "poiciudad",
                            "poipais",
                            "poiidserver",
                            "poiuser",
                            "poiuserid",
                            "poima_z",
                            "poimi_z",
                            "poicolor",
                            "poix_p",
                            "poiy_p",
                            "poix_a",
                            "poiy_a"
                        },
                        "_id=" + j,
                        null,
                        null,
                        null,
                        null,
                        null);
                try {
                    if (query.getCount() > 0) {
                        query.moveToNext();
                        // Passing false as readPoi's third argument makes it also load the
                        // waypoint's ext attachments.
                        waypoint = readPoi(track, query, false, z);
                    }
                } catch (Throwable th2) {
                    if (query != null) {
                        try {
                            query.close();
                        } catch (Throwable th3) {
                            th2.addSuppressed(th3);
                        }
                    }
                    throw th2;
                }
                query.close();
            } catch (SQLiteException unused) {
            }
        } finally {
            closeDb();
        }
        return waypoint;
    }

    /**
     * Any id of -1 or below returns null without a query. -1 is the id this class gives to unsaved
     * or detached waypoints, for example in saveTrack and deleteTrackInternal.
     */
    public synchronized Waypoint getPoi(long j, boolean z) {
        Waypoint waypoint = null;
        if (j > -1) {
            try {
                waypoint = loadPoi(null, j, z);
            } catch (Exception unused) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            }
        }
        return waypoint;
    }

    /**
     * The bounds are applied inclusively: d to d2 on latitude and d3 to d4 on longitude, as
     * queryPoisInArea binds them. Any failure gives an empty list after the toast, so callers
     * never get null.
     */
    public synchronized ArrayList getPoisInArea(double d, double d2, double d3, double d4, int i) {
        ArrayList queryPoisInArea;
        try {
            queryPoisInArea = queryPoisInArea(d, d2, d3, d4, i);
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            queryPoisInArea = new ArrayList(0);
        }
        return queryPoisInArea;
    }

    public synchronized ArrayList getPois(int i, boolean z) {
        ArrayList allPois;
        try {
            // -1 selects every waypoint. Any other value filters by poitipo, and type 2 goes
            // through readWaypoints, which keeps only PoiRecord objects.
            if (i == -1) {
                allPois = getAllPois(z);
            } else {
                allPois = getPoisByType(i, z);
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            allPois = new ArrayList(0);
        }
        return allPois;
    }

    /**
     * Loads several waypoints by id inside one transaction. Each loadPoi call then nests its
     * openDb/closeDb on the handle opened here. Ids with no row are skipped, so the result can be
     * shorter than the list and follows its order. The list must hold Long values. Any other
     * element ends the loop with a toast and the partial result.
     */
    public synchronized ArrayList getPoisById(List list, boolean z) {
        ArrayList arrayList = new ArrayList();
        try {
            try {
                openDb();
                db.beginTransaction();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Waypoint loadPoi = loadPoi(null, ((Long) it.next()).longValue(), z);
                    if (loadPoi != null) {
                        arrayList.add(loadPoi);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception unused) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            }
        } finally {
            db.endTransaction();
            closeDb();
        }
        return arrayList;
    }

    /**
     * Returns the waypoints whose poitrack is this track, followed by those attached through
     * tracks_wpts links (added by loadTrackPois). A failing owned-waypoint query still yields the
     * linked ones, because null is replaced by an empty list first.
     */
    public synchronized ArrayList getTrackPois(Track track, boolean z) {
        ArrayList readPois;
        try {
            openDb();
            readPois = null;
            try (Cursor query = db.query(
                    true,
                    "pois",
                    new String[] {
                            "_id",
                            "poiname",
                            "poidescr",
                            "poilat",
                            "poilon",
                            "poialt",
                            "poitime",
                            "poitipo",
                            "poiuri",
                            "poitrack",
                            "poicache",
                            "poifounddate",
                            "poinotes",
                            "poiurl",
                            "poiurlname",
                            "poifolder",
                            "poiciudad",
                            "poipais",
                            "poiidserver",
                            "poiuser",
                            "poiuserid",
                            "poima_z",
                            "poimi_z",
                            "poicolor",
                            "poix_p",
                            "poiy_p",
                            "poix_a",
                            "poiy_a"
                    },
                    "poitrack=" + track.dbId,
                    null,
                    null,
                    null,
                    null,
                    null)) {
                // Passing false makes readPoi load ext attachments, and z decides whether every
                // row is read as a GeoPhoto.
                readPois = readPois(track, query, false, z);
            } catch (SQLiteException unused) {
            }
            if (readPois == null) {
                readPois = new ArrayList();
            }
            loadTrackPois(track, readPois, z);
        } catch (Exception unused2) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            readPois = new ArrayList(0);
        } finally {
            closeDb();
        }
        return readPois;
    }

    /**
     * Replaces the OSM side data of one type-91 waypoint, keyed by its pois row id, inside a
     * transaction that nests in any caller's transaction. The handle passed in must be open. Code
     * 5 is SQLiteDatabase.CONFLICT_REPLACE.
     */
    public final void saveOsmData(TrackRecord trackRecord, SQLiteDatabase sQLiteDatabase) {
        try {
            sQLiteDatabase.beginTransaction();
            // The old row is deleted first. If getId() is 0 or below, the record ends with no
            // poi_osm row at all rather than a stale one.
            sQLiteDatabase.delete("poi_osm", "_id=" + trackRecord.id, null);
            if (trackRecord.getId() > 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_id", Long.valueOf(trackRecord.id));
                // trackRecord.id is the pois row id, which keys both tables. getId() is a separate
                // number stored as osmserv, and loadOsmData gives it back through setId.
                contentValues.put("osmserv", Long.valueOf(trackRecord.getId()));
                contentValues.put("osmchan", Long.valueOf(trackRecord.getChunks()));
                contentValues.put("osmver", Long.valueOf(trackRecord.getVersion()));
                contentValues.put("osmedt", Long.valueOf(trackRecord.getEditDate()));
                sQLiteDatabase.insertWithOnConflict("poi_osm", null, contentValues, 5);
            }
            sQLiteDatabase.delete("osmtags", "_id=" + trackRecord.id, null);
            // The tags are read as a list of Map.Entry with String keys and values, one osmtags
            // row each. A record with no tags keeps no osmtags rows after the delete above.
            if (!trackRecord.getTags().isEmpty()) {
                for (Map.Entry entry : (List<Map.Entry>) trackRecord.getTags()) {
                    ContentValues contentValues2 = new ContentValues();
                    contentValues2.put("_id", Long.valueOf(trackRecord.id));
                    contentValues2.put("osmtgname", (String) entry.getKey());
                    contentValues2.put("osmtagval", (String) entry.getValue());
                    sQLiteDatabase.insertWithOnConflict("osmtags", null, contentValues2, 5);
                }
            }
            sQLiteDatabase.setTransactionSuccessful();
        } finally {
            sQLiteDatabase.endTransaction();
        }
    }

    /**
     * Writes the track as a brand-new database copy: it always inserts a new tracks row, then
     * every non-empty segment with all its points, every waypoint as a new pois row, and the
     * extensions. It returns the new id, or -1 if the insert failed. In that case nothing else is
     * written, but the empty transaction still commits.
     */
    public synchronized long saveTrack(Track track) {
        try {
            openDb();
            try {
                db.beginTransaction();
                ContentValues buildTrackValues = buildTrackValues(track);
                long insert = db.insert("tracks", null, buildTrackValues);
                track.dbId = insert;
                if (insert != -1) {
                    AppSettings appSettings = Aplicacion.instance.settings;
                    if (appSettings.elevationEnabled) {
                        // Elevations are smoothed and segment totals recomputed before any segment
                        // row is built, so the stored summaries and points hold the smoothed
                        // values.
                        ElevationTools.smoothElevations(track, appSettings.elevationSource);
                        track.accumulateSegments();
                    }
                    for (TrackPath trackPath : track.getSegments()) {
                        if (trackPath.size() == 0) {
                            continue;
                        } else {
                            // buildSegmentValues reads track.dbId for segtrack, which is why the
                            // track id has to be assigned above before any segment is inserted.
                            trackPath.dbId = db.insert("segments", null, buildSegmentValues(track, trackPath));
                            try {
                                // readPoints takes the segment's read lock. The finally below
                                // releases it even when an insert throws, so every readPoints must
                                // be paired with releaseReadLock.
                                List<TrackPoint2> readPoints = trackPath.readPoints();
                                for (TrackPoint2 trackPoint2 : readPoints) {
                                    buildTrackValues.clear();
                                    buildTrackValues.put("trkptlat", Double.valueOf(trackPoint2.latitude));
                                    buildTrackValues.put("trkptlon", Double.valueOf(trackPoint2.longitude));
                                    buildTrackValues.put("trkptalt", Float.valueOf(trackPoint2.altitude));
                                    long j2 = trackPoint2.time;
                                    // A point time of 0 is left out of the row instead of being
                                    // stored as 0.
                                    if (j2 != 0) {
                                        buildTrackValues.put("trkpttime", Long.valueOf(j2));
                                    }
                                    buildTrackValues.put("trkptseg", Long.valueOf(trackPath.dbId));
                                    // The trkptsen blob is written only for a ThresholdPoint that
                                    // has values. readTrack uses the mere presence of that blob to
                                    // rebuild a ThresholdPoint and to skip the heart table.
                                    if (trackPoint2 instanceof ThresholdPoint
                                            && ((ThresholdPoint) trackPoint2).hasThresholds()) {
                                        buildTrackValues.put(
                                                "trkptsen",
                                                ByteArrayConverter.buildFloatBytes(
                                                        ((ThresholdPoint) trackPoint2).getThresholds(),
                                                        ((ThresholdPoint) trackPoint2).getMaxIndex()));
                                    }
                                    db.insert("trackpoints", null, buildTrackValues);
                                }
                            } finally {
                                trackPath.releaseReadLock();
                            }
                            // Marks every point as stored, so a later saveSegment appends only
                            // points added after this. For example, 250 stored points give
                            // cachedSize 250, and the next save starts at index 250.
                            trackPath.cachedSize = trackPath.size();
                        }
                    }
                    for (Waypoint waypoint : track.getWaypoints()) {
                        waypoint.trackId = track.dbId;
                        // Resetting id to -1 makes buildPoiValues take a fresh id from nextId, so
                        // the copy never reuses or overwrites the original rows. The server id and
                        // tracks_wpts links are not carried over.
                        waypoint.id = -1;
                        waypoint.serverId = -1;
                        waypoint.linkedTrackIds = new long[0];
                        insertPoi(waypoint, db);
                    }
                    // false skips deleting old ext rows, since nothing exists yet under a freshly
                    // inserted track id.
                    saveTrackExtensions(track, false);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
        return track.dbId;
    }

    /**
     * Saves the extras Bundle as JSON in track_bun, replacing any row with the same track id. If
     * serialization throws, a row with only _id is written, which replaces the earlier row and
     * which loadTrackBundle then skips because tkdata is null.
     */
    public final void saveTrackBundle(Track track, SQLiteDatabase sQLiteDatabase) {
        if (track.getExtras() != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", Long.valueOf(track.dbId));
            Gson create = new GsonBuilder()
                    .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                    .create();
            try {
                contentValues.put("tkdata", create.toJson(track.getExtras()));
            } catch (Exception unused) {
            }
            sQLiteDatabase.insertWithOnConflict("track_bun", null, contentValues, 5);
        }
    }

    // Track extensions are keyed by (-16777215 - track id), segment extensions by the negated segment id
    public final void saveTrackExtensions(Track track, boolean z) {
        // With z true, rows already stored under the track key are removed, so a rewrite does not
        // duplicate attachments. For example, track id 42 clears extpoi -16777257. It uses db
        // directly, so the caller must hold it open.
        if (z) {
            db.delete("ext", "extpoi=" + (-16777215 - track.dbId), null);
        }
        if (!track.getOverlays().isEmpty()) {
            for (MediaOpener ox : track.getOverlays()) {
                db.insert(
                        "ext",
                        null,
                        buildExtValues(-16777215L - track.dbId, track.dbId, ox));
            }
        }
        // Each segment's attachments are stored under its negated row id (segment 7 uses -7), and
        // the exttrack column records the owning track id.
        for (TrackPath trackPath : track.getSegments()) {
            saveSegmentExtensions(track.dbId, trackPath, z);
        }
        if (track.getExtras() != null) {
            saveTrackBundle(track, db);
        }
    }

    /**
     * Same replace-or-append logic as the track-level attachments, for one segment. Called with z
     * true on a segment whose dbId is still -1, it deletes and inserts under extpoi 1.
     */
    public final void saveSegmentExtensions(long j, TrackPath trackPath, boolean z) {
        if (z) {
            db.delete("ext", "extpoi=" + (-trackPath.dbId), null);
        }
        if (!trackPath.getOverlays().isEmpty()) {
            for (MediaOpener ox : trackPath.getOverlays()) {
                db.insert("ext", null, buildExtValues(-trackPath.dbId, j, ox));
            }
        }
    }

    /**
     * Overwrites tracktb of one track row. A missing row updates nothing without any error, and
     * only thrown failures show the toast.
     */
    public synchronized void updateTrackBlob(long j, byte[] bArr) {
        try {
            openDb();
            ContentValues contentValues = new ContentValues();
            contentValues.put("tracktb", bArr);
            db.update("tracks", contentValues, "_id=" + j, null);
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
    }

    /**
     * Inserts one waypoint and returns its id. buildPoiValues assigns that id before the insert,
     * so on failure the returned id may still be the newly assigned one even though no row exists.
     */
    public synchronized long saveWaypoint(Waypoint waypoint) {
        try {
            openDb();
            insertPoi(waypoint, db);
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
        return waypoint.id;
    }

    /**
     * Inserts the pois row and its side rows on the given handle. A GroundOverlay is never stored.
     * The ext rows are keyed by waypoint.id, which is assigned inside buildPoiValues, so that call
     * must come before the loop below, as it does here.
     */
    public final void insertPoi(Waypoint waypoint, SQLiteDatabase sQLiteDatabase) {
        if (waypoint instanceof GroundOverlay) {
            return;
        }
        sQLiteDatabase.insert("pois", null, buildPoiValues(waypoint));
        // Only a TrackRecord of type 91 gets poi_osm and osmtags rows. Other waypoints skip them
        // entirely.
        if ((waypoint instanceof TrackRecord) && waypoint.type == 91) {
            saveOsmData((TrackRecord) waypoint, sQLiteDatabase);
        }
        if (!waypoint.getOverlays().isEmpty()) {
            for (MediaOpener ox : waypoint.getOverlays()) {
                sQLiteDatabase.insert(
                        "ext", null, buildExtValues(waypoint.id, waypoint.track != null ? waypoint.track.dbId : -1, ox));
            }
        }
    }

    /**
     * Saves several waypoints in one transaction. saveWaypoint catches its own failures and shows
     * a toast, so one bad waypoint does not stop the rest, while a failure of openDb or of the
     * transaction calls reaches savePoisSafe.
     */
    public final void savePois(List list) {
        try {
            openDb();
            db.beginTransaction();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                saveWaypoint((Waypoint) it.next());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDb();
        }
    }

    /**
     * Opens the file only when no caller holds it. Nested calls just add one, so for example
     * saveTrackFull (count 1) calling saveWaypoint (count 2) reuses one handle. Flag 0 is
     * OPEN_READWRITE without create, so a missing file raises SQLiteException, and createDatabase
     * then builds the file and does the count increment itself.
     */
    public final synchronized void openDb() {
        int i = openCount;
        if (i == 0) {
            // With openCount already 0 this leaves the count at 0 and only closes a handle that is
            // still open, so the handle about to be replaced is not left open.
            closeDb();
            try {
                db = SQLiteDatabase.openDatabase(dbPath, null, 0);
                openCount++;
                return;
            } catch (SQLiteException unused) {
                createDatabase();
                return;
            }
        }
        openCount = i + 1;
    }

    /**
     * Deletes one track inside the nesting of openDb/closeDb. z true also removes the track's own
     * waypoints that no other track links to. Any failure gives false after a toast.
     */
    public synchronized boolean deleteTrack(Track track, boolean z) {
        try {
            openDb();
            return deleteTrackInternal(track, z);
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Deletes a track and all rows tied to it in one transaction on the already open db. It
     * returns true only if a tracks row was actually removed, and it leaves the in-memory track
     * marked unsaved (dbId -1).
     */
    public final boolean deleteTrackInternal(Track track, boolean z) {
        boolean z2 = false;
        try {
            db.beginTransaction();
            if (z) {
                // The track's own links go first, and the order matters. getTrackPois below then
                // finds no linked waypoints, only those owned through poitrack, and the
                // tracks_wpts check counts only links from other tracks.
                db.delete("tracks_wpts", "trk=" + track.dbId, null);
                Iterator it = getTrackPois(track, false).iterator();
                while (it.hasNext()) {
                    Waypoint waypoint = (Waypoint) it.next();
                    try {
                        Cursor query = db.query(
                                true, "tracks_wpts", new String[] {"trk", "wpt"}, "wpt=" + waypoint.id, null,
                                null, null, null, null);
                        try {
                            // A waypoint still linked to another track keeps its rows. Only
                            // unlinked ones lose their pois, poi_osm, osmtags and ext rows.
                            if (query.getCount() == 0) {
                                db.delete("pois", "_id=" + waypoint.id, null);
                                db.delete("poi_osm", "_id=" + waypoint.id, null);
                                db.delete("osmtags", "_id=" + waypoint.id, null);
                                db.delete("ext", "extpoi=" + waypoint.id, null);
                            }
                        } catch (Throwable th2) {
                            if (query != null) {
                                try {
                                    query.close();
                                } catch (Throwable th3) {
                                    th2.addSuppressed(th3);
                                }
                            }
                            throw th2;
                        }
                        query.close();
                    } catch (Exception unused) {
                    }
                    // Every waypoint of the track is detached in memory whether or not its rows
                    // were deleted.
                    waypoint.id = -1;
                    waypoint.trackId = -1;
                }
            } else {
                // With z false, no waypoint row is touched. The in-memory waypoints are only
                // detached from the track.
                Iterator it = track.getWaypoints().iterator();
                while (it.hasNext()) {
                    Waypoint waypoint2 = (Waypoint) it.next();
                    waypoint2.trackId = -1;
                }
            }
            try {
                // Segment rows are read first because their ids are needed to find their points
                // and their negated-id ext rows before the segments themselves are deleted at the
                // end.
                Cursor query = db.query(
                        true, "segments", new String[] {"_id"}, "segtrack=" + track.dbId, null, null, null,
                        null, null);
                try {
                    int count = query.getCount();
                    for (int i = 0; i < count; i++) {
                        query.moveToNext();
                        long j = query.getLong(0);
                        db.delete("ext", "extpoi=" + (-j), null);
                        db.delete("trackpoints", "trkptseg=" + j, null);
                    }
                    // Marks every in-memory segment as unsaved, so saveTrackFull would re-insert
                    // them with all their points.
                    for (TrackPath trackPath : track.getSegments()) {
                        trackPath.dbId = -1;
                        trackPath.cachedSize = 0;
                    }
                } catch (Throwable th4) {
                    if (query != null) {
                        try {
                            query.close();
                        } catch (Throwable th5) {
                            th4.addSuppressed(th5);
                        }
                    }
                    throw th4;
                }
                query.close();
            } catch (Exception unused2) {
            }
            // The remaining rows keyed by track id: segments, heart readings, the track-level ext
            // rows, and last the tracks row, whose delete count decides the result.
            db.delete("segments", "segtrack=" + track.dbId, null);
            db.delete("heart", "hrtrack=" + track.dbId, null);
            db.delete("ext", "extpoi=" + (-16777215 - track.dbId), null);
            if (db.delete("tracks", "_id=" + track.dbId, null) > 0) {
                z2 = true;
            }
            track.dbId = -1;
            db.setTransactionSuccessful();
            return z2;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes tracks by id, each together with its own waypoints, in one shared transaction. Each
     * id is loaded without points, attachments or waypoints, and ids with no row are skipped, so
     * true only means nothing threw.
     */
    public synchronized boolean deleteTracks(ArrayList arrayList) {
        try {
            openDb();
            try {
                db.beginTransaction();
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    // getTrack nests its openDb/closeDb inside the transaction opened here. It
                    // returns null for an unknown id.
                    Track track = getTrack(((Long) it.next()).longValue(), false, false, false);
                    if (track != null) {
                        deleteTrackInternal(track, true);
                    }
                }
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Like deleteTracks, but for Track objects already in memory, with z passed on to choose
     * whether waypoints are deleted too.
     */
    public synchronized boolean deleteTrackList(List list, boolean z) {
        try {
            openDb();
            try {
                db.beginTransaction();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    deleteTrackInternal((Track) it.next(), z);
                }
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Removes a waypoint and every row keyed by its id in five tables, each with a separate delete
     * and no transaction. A missing id simply deletes nothing and still returns true.
     */
    public synchronized boolean deletePoi(long j) {
        try {
            openDb();
            db.delete("pois", "_id=" + j, null);
            db.delete("poi_osm", "_id=" + j, null);
            db.delete("osmtags", "_id=" + j, null);
            db.delete("ext", "extpoi=" + j, null);
            db.delete("tracks_wpts", "wpt=" + j, null);
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Attaches stored waypoints to the track in memory only; nothing is written. The waypoint list
     * is replaced by a copy that has the loaded ones appended, so a failure before setWaypoints
     * leaves the track unchanged. A null or empty array returns true, and ids with no row are
     * skipped.
     */
    public synchronized boolean addPoisToTrack(Track track, long[] jArr, boolean z) {
        if (jArr != null && jArr.length != 0) {
            ArrayList arrayList = new ArrayList(track.getWaypoints());
            try {
                for (long j : jArr) {
                    Waypoint loadPoi = loadPoi(track, j, z);
                    if (loadPoi != null) {
                        loadPoi.track = track;
                        arrayList.add(loadPoi);
                    }
                }
                track.setWaypoints(arrayList);
                return true;
            } catch (Exception unused) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
                return false;
            }
        }
        return true;
    }

    public synchronized boolean resetPoiType(int i) {
        try {
            openDb();
            // Locale.US keeps the %d digits ASCII whatever the device locale. The statement moves
            // every waypoint of type i to type 0.
            db.execSQL(String.format(
                    Locale.US,
                    "UPDATE %s SET %s=0 WHERE %s=%d",
                    "pois",
                    "poitipo",
                    "poitipo",
                    Integer.valueOf(i)));
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Wrapper that turns a failure of savePois into false plus a toast.
     */
    public synchronized boolean savePoisSafe(List list) {
        try {
            savePois(list);
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        }
    }

    /**
     * The same five-table removal as deletePoi, for each waypoint by its id, but in one
     * transaction. Failures propagate to deletePoisSafe.
     */
    public final void deletePois(List list) {
        try {
            openDb();
            db.beginTransaction();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Waypoint waypoint = (Waypoint) it.next();
                db.delete("pois", "_id=" + waypoint.id, null);
                db.delete("poi_osm", "_id=" + waypoint.id, null);
                db.delete("osmtags", "_id=" + waypoint.id, null);
                db.delete("ext", "extpoi=" + waypoint.id, null);
                db.delete("tracks_wpts", "wpt=" + waypoint.id, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDb();
        }
    }

    /**
     * Adds a tracks_wpts row for every pair of waypoint and track id. For example, 2 waypoints and
     * 3 tracks make up to 6 rows. Either list empty returns true with no writes.
     */
    public synchronized boolean linkPoisToTracks(List list, List list2) {
        if (!list.isEmpty() && !list2.isEmpty()) {
            try {
                openDb();
                try {
                    db.beginTransaction();
                    ContentValues contentValues = new ContentValues();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        Waypoint waypoint = (Waypoint) it.next();
                        Iterator it2 = list2.iterator();
                        while (it2.hasNext()) {
                            Long l = (Long) it2.next();
                            // A waypoint is not linked to the track that already owns it through
                            // poitrack.
                            if (l.longValue() != waypoint.trackId) {
                                contentValues.clear();
                                contentValues.put("trk", l);
                                contentValues.put("wpt", Long.valueOf(waypoint.id));
                                // A failing insert for one pair is ignored, so the other pairs are
                                // still written.
                                try {
                                    db.insert("tracks_wpts", null, contentValues);
                                } catch (Exception unused) {
                                }
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                    return true;
                } finally {
                    db.endTransaction();
                }
            } catch (Exception unused2) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
                return false;
            } finally {
                closeDb();
            }
        }
        return true;
    }

    /**
     * A null list counts as success with nothing to delete. Other failures become false plus a
     * toast.
     */
    public synchronized boolean deletePoisSafe(List list) {
        if (list == null) {
            return true;
        }
        try {
            deletePois(list);
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        }
    }

    /**
     * Drops one level of nesting and closes the handle when none is left. The count never goes
     * below 0, so a call at 0 just closes any open handle, which openDb relies on before
     * reopening.
     */
    public final synchronized void closeDb() {
        int i = openCount;
        if (i > 0) {
            openCount = i - 1;
        }
        if (openCount == 0) {
            SQLiteDatabase sQLiteDatabase = db;
            if (sQLiteDatabase != null && sQLiteDatabase.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Removes every tracks_wpts link of each waypoint. The waypoints themselves stay. An empty
     * list returns true without opening the database.
     */
    public synchronized boolean deleteWaypointLinks(List list) {
        if (list.isEmpty()) {
            return true;
        }
        try {
            openDb();
            try {
                db.beginTransaction();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    db.delete("tracks_wpts", "wpt=" + ((Waypoint) it.next()).id, null);
                }
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Removes one stored segment and its points, and marks it unsaved. A segment already at -1 is
     * left alone and still returns true.
     */
    public synchronized boolean deleteSegment(TrackPath trackPath) {
        try {
            openDb();
            if (trackPath.dbId != -1) {
                db.delete("trackpoints", "trkptseg=" + trackPath.dbId, null);
                db.delete("segments", "_id=" + trackPath.dbId, null);
                // Attachment rows under the negated segment id are deleted only when the segment
                // currently has overlays in memory.
                if (!trackPath.getOverlays().isEmpty()) {
                    db.delete("ext", "extpoi=" + (-trackPath.dbId), null);
                }
                trackPath.cachedSize = 0;
                trackPath.dbId = -1;
            }
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    public void saveFolders(String[] strArr) {
        // Locks on the string literal "folders". Java interns literals, so getFolderNames shares
        // this lock, which is separate from the instance monitor the synchronized methods use.
        synchronized ("folders") {
            try {
                openDb();
                try {
                    try {
                        db.beginTransaction();
                        // Replaces the whole folders table with the given names, each marked
                        // active (1), in one transaction. A write failure rolls it back and shows
                        // a toast.
                        db.delete("folders", null, null);
                        for (String str : strArr) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("folname", str);
                            contentValues.put("folactive", (Integer) 1);
                            db.insert("folders", null, contentValues);
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception unused) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
                    }
                } finally {
                    db.endTransaction();
                }
            } catch (Exception unused2) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Reads every row and keeps only the PoiRecord results, which readPoi builds for type-2 rows.
     * z is readPoi's z, so true skips loading attachments. The cursor must sit before its first
     * row.
     */
    public final ArrayList readWaypoints(Cursor cursor, boolean z) {
        int count = cursor.getCount();
        ArrayList arrayList = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            cursor.moveToNext();
            Waypoint readPoi = readPoi(null, cursor, z, false);
            if (readPoi instanceof PoiRecord) {
                arrayList.add((PoiRecord) readPoi);
            }
        }
        return arrayList;
    }

    /**
     * Creates or opens the file and passes the handle to TrackDatabaseHelper.dropAllTables. It
     * then records version 31 and counts the handle as opened once. openDb relies on that count,
     * since it returns without incrementing after calling this.
     */
    public final void createDatabase() {
        SQLiteException sQLiteException;
        try {
            SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            db = openOrCreateDatabase;
            TrackDatabaseHelper.dropAllTables(openOrCreateDatabase);
            try {
                ContentValues contentValues = new ContentValues();
                // The version table is emptied and one row holding 31 is inserted, so getDbVersion
                // reads 31. A failure here is ignored and leaves the version unreadable (-1).
                contentValues.put("_id", Integer.valueOf(31));
                db.delete("version", null, null);
                db.insert("version", null, contentValues);
            } catch (Exception unused) {
            }
            openCount++;
        } catch (SQLiteException e) {
            sQLiteException = e;
            try {
                SQLiteDatabase sQLiteDatabase = db;
                if (sQLiteDatabase != null && sQLiteDatabase.isOpen()) {
                    db.close();
                }
            } catch (Exception unused2) {
            }
            // After a failed create, the handle and count are reset before rethrowing, so the next
            // openDb starts from a closed state.
            db = null;
            openCount = 0;
            throw sQLiteException;
        }
    }

    /**
     * Builds a Track from a tracks row laid out as the 21-column projection used by getTrack,
     * readAllTracks and getTracksByIds. Segment summaries are always read. z adds attachments,
     * points, the extras bundle and sensor data. z2 adds waypoints, and z3 is passed on as their
     * photo flag. It needs db open.
     */
    public final Track readTrack(Cursor cursor, boolean z, boolean z2, boolean z3) {
        String string = cursor.getString(1);
        if (string == null) {
            string = "";
        }
        Date date = new Date(cursor.getLong(3));
        Track track = new Track(string, date);
        track.dbId = cursor.getLong(0);
        track.setDescription(cursor.getString(2));
        track.direction = cursor.getString(6);
        track.setFolder(cursor.getString(7));
        String str = track.folder;
        // A folder that is null or not among the known folder ids is replaced by "---".
        if (str == null || !WptFolders.getFolderIdSet().contains(str)) {
            track.setFolder("---");
        }
        track.typeId = cursor.getInt(5);
        track.lat = cursor.getDouble(8);
        track.lon = cursor.getDouble(9);
        track.city = cursor.getString(10);
        track.country = cursor.getString(11);
        track.serverId = cursor.getInt(12);
        track.difficulty = cursor.getInt(13);
        track.user = cursor.getString(14);
        track.userId = cursor.getLong(15);
        String string2 = cursor.getString(16);
        // Columns 16, 18 and 17 are trackibpmod, trackibpref and trackibp. The mod column holds
        // what buildTrackValues wrote there, the summary with any JSON appended after "#-#".
        if (string2 != null) {
            track.setModalityData(new ModalityData(string2, cursor.getString(18), cursor.getInt(17)));
        }
        float floatValue = cursor.getFloat(19);
        // A stored coefficient of 0 or below leaves the track's own sessionValue untouched.
        if (floatValue > 0.0f) {
            track.sessionValue = floatValue;
        }
        track.stravaId = cursor.getLong(20);
        if (z) {
            track.setOverlays(getExtensions(-16777215 - track.dbId));
        }
        boolean z4 = false;
        try {
            Cursor query = db.query(
                    true,
                    "segments",
                    new String[] {
                        "_id",
                        "segname",
                        "segdescr",
                        "segfechaini",
                        "segfechafin",
                        "segtimeup",
                        "segtimedown",
                        "segmaxalt",
                        "segminalt",
                        "segavgspeed",
                        "segupalt",
                        "segdownalt",
                        "segdist",
                        "segtimemov",
                        "segtrack",
                        "segmaxspeed",
                        "segcolor",
                        "segstroke",
                        "segfill",
                        "segfillColor",
                        "segmaxaltlat",
                        "segmaxaltlon",
                        "segminaltlat",
                        "segminaltlon",
                        "segmaxvellat",
                        "segmaxvellon",
                        "segstps",
                        "segstate",
                        "segupdist",
                        "segdowndist"
                    },
                    "segtrack=" + track.dbId,
                    null,
                    null,
                    null,
                    null,
                    null);
            try {
                int count = query.getCount();
                ArrayList arrayList = new ArrayList();
                // j adds up the paused time of the earlier segments and becomes each segment's
                // endTime. For example, rows with start/end 1000/1600 and 2000/2500 give
                // pausedTime 600 and 500, and endTime 0 and 600.
                long j = 0;
                for (int i2 = 0; i2 < count; i2++) {
                    TrackPath trackPath = new TrackPath(track);
                    arrayList.add(trackPath);
                    query.moveToNext();
                    long j2 = query.getLong(0);
                    String string3 = query.getString(1);
                    trackPath.dbId = j2;
                    trackPath.setName(string3);
                    trackPath.setDescription(query.getString(2));
                    trackPath.avgSpeed = query.getDouble(9);
                    trackPath.length = query.getDouble(12);
                    trackPath.setMaxElevation(query.getDouble(20), query.getDouble(21), query.getDouble(7));
                    trackPath.setMinElevation(query.getDouble(22), query.getDouble(23), query.getDouble(8));
                    trackPath.upDistance = query.getDouble(28);
                    trackPath.downDistance = query.getDouble(29);
                    // segtimedown feeds lastTime and segtimeup feeds maxTime, the reverse of how
                    // buildSegmentValues writes them, so a save followed by a load keeps both
                    // values.
                    trackPath.lastTime = query.getLong(6);
                    trackPath.movingTime = query.getLong(13);
                    trackPath.startTime = query.getLong(3);
                    // segfechafin minus segfechaini undoes the startTime + pausedTime that
                    // buildSegmentValues stores.
                    long j3 = query.getLong(4) - trackPath.startTime;
                    trackPath.pausedTime = j3;
                    trackPath.endTime = j;
                    j += j3;
                    trackPath.maxTime = query.getLong(5);
                    trackPath.ascent = query.getDouble(10);
                    trackPath.descent = query.getDouble(11);
                    trackPath.setMaxSpeed(query.getDouble(24), query.getDouble(25), query.getDouble(15));
                    int i3 = query.getInt(16);
                    // A stored colour of 0 keeps the segment's default line colour.
                    if (i3 != 0) {
                        trackPath.lineColor = i3;
                    }
                    trackPath.lineWidth = query.getFloat(17);
                    trackPath.fillEnabled = query.getInt(18) > 0;
                    int i4 = query.getInt(26);
                    trackPath.sampleCount = i4;
                    // Adds each segment's segstps to the track's step count.
                    track.stepCount += i4;
                    trackPath.showArea = trackPath.fillEnabled;
                    trackPath.shown = true;
                    trackPath.colorIndex = query.getInt(19);
                    String string4 = query.getString(27);
                    if (string4 != null) {
                        trackPath.style = RoadStyle.parse(string4);
                    }
                    // Points and segment attachments are read only in the full-load mode.
                    // Otherwise segments carry only their stored summaries.
                    if (z) {
                        trackPath.setOverlays(getExtensions(-trackPath.dbId));
                        ArrayList arrayList2 = new ArrayList();
                        try {
                            Cursor query2 = db.query(
                                    true,
                                    "trackpoints",
                                    new String[] {"_id", "trkptlat", "trkptlon", "trkptalt", "trkpttime", "trkptsen"},
                                    "trkptseg=" + query.getLong(0),
                                    null,
                                    null,
                                    null,
                                    null,
                                    null);
                            try {
                                int count2 = query2.getCount();
                                TrackPoint2 trackPoint2 = null;
                                for (int i5 = 0; i5 < count2; i5++) {
                                    query2.moveToNext();
                                    byte[] blob = query2.getBlob(5);
                                    // Column 2 (longitude) is passed before column 1 (latitude),
                                    // the argument order these point constructors take here and in
                                    // loadHeartRate.
                                    TrackPoint2 extendedTrackPoint = blob == null
                                            ? new TrackPoint2(
                                                    query2.getDouble(2),
                                                    query2.getDouble(1),
                                                    (float) query2.getDouble(3),
                                                    query2.getLong(4))
                                            : new ThresholdPoint(
                                                    query2.getDouble(2),
                                                    query2.getDouble(1),
                                                    (float) query2.getDouble(3),
                                                    query2.getLong(4));
                                    // A trkptsen blob makes this an ThresholdPoint. z4 then
                                    // tells loadHeartRate that the sensor values are already
                                    // stored.
                                    if (blob != null) {
                                        ((ThresholdPoint) extendedTrackPoint).addThresholds(ByteArrayConverter.toFloatArray(blob));
                                        z4 = true;
                                    }
                                    // Each point's distance is set, when the next point arrives,
                                    // to the haversine distance to that next point. The last point
                                    // of a segment keeps its default.
                                    if (trackPoint2 != null) {
                                        trackPoint2.distance = GeoMath.haversineDistance(trackPoint2.latitude, trackPoint2.longitude, extendedTrackPoint.latitude, extendedTrackPoint.longitude);
                                    }
                                    arrayList2.add(extendedTrackPoint);
                                    trackPoint2 = extendedTrackPoint;
                                }
                                trackPath.setPoints(arrayList2);
                                trackPath.checkClosed();
                                // cachedSize equals the stored point count, so a later saveSegment
                                // appends only points added after loading.
                                trackPath.cachedSize = count2;
                            } catch (Throwable th2) {
                                if (query2 != null) {
                                    try {
                                        query2.close();
                                    } catch (Throwable th3) {
                                        th2.addSuppressed(th3);
                                    }
                                }
                                throw th2;
                            }
                            query2.close();
                        } catch (Exception unused) {
                        }
                    }
                }
                track.setSegments(arrayList);
            } catch (Throwable th4) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th5) {
                        th4.addSuppressed(th5);
                    }
                }
                throw th4;
            }
            query.close();
        } catch (Exception unused2) {
        }
        // The order matters. loadHeartRate runs last because it may delete and re-save the whole
        // track, and it needs the bundle and waypoints already in memory.
        if (z) {
            loadTrackBundle(track, db);
        }
        if (z2) {
            track.setWaypoints(getTrackPois(track, z3));
        }
        if (z) {
            loadHeartRate(track, z4);
        }
        return track;
    }

    /**
     * Rewrites the stored path of attachments under owner key j whose current path equals str. The
     * old path is bound as an argument. Failures are silent, and the method is not synchronized.
     */
    public void updateExtData(long j, String str, String str2) {
        try {
            openDb();
            ContentValues contentValues = new ContentValues();
            contentValues.put("extdata", str2);
            db.update("ext", contentValues, "extpoi=" + j + " AND extdata=?", new String[] {str});
        } catch (Exception unused) {
        } finally {
            closeDb();
        }
    }

    /**
     * Turns the current pois cursor row, laid out as the 28-column projection, into a waypoint of
     * the matching class. Type 2 gives a PoiRecord, type 91 a TrackRecord with its OSM data, rows
     * with a non-empty poiuri (or z2 set) a GeoPhoto, and all others a plain Waypoint. z true
     * skips attachments, and db must be open.
     */
    public final Waypoint readPoi(Track track, Cursor cursor, boolean z, boolean z2) {
        Waypoint trackRecord;
        int type = cursor.getInt(7);
        long j = cursor.getLong(0);
        boolean z3 = false;
        // The PoiRecord is built without the track argument, and its extra text columns come from
        // 10, 14, 13 and 12. A non-zero poifounddate (11) becomes its modified date.
        if (type == 2) {
            PoiRecord s = new PoiRecord(
                    null,
                    0,
                    0,
                    cursor.getDouble(4),
                    cursor.getDouble(3),
                    (float) cursor.getDouble(5),
                    new Date(cursor.getLong(6)),
                    type,
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(10),
                    cursor.getString(14),
                    cursor.getString(13),
                    cursor.getString(12),
                    null);
            long j2 = cursor.getLong(11);
            if (j2 != 0) {
                s.setModified(new Date(j2));
            }
            trackRecord = s;
        } else {
            String string = cursor.getString(8);
            // A stored image path forces the photo class even when the caller passed z2 false. For
            // example, a row of type 5 with poiuri "a.jpg" becomes a GeoPhoto.
            if (string != null && !string.isEmpty()) {
                z2 = true;
            }
            // Type 91 is tested before the photo case, so a type-91 row stays a TrackRecord even
            // when it has a poiuri.
            if (type == 91) {
                TrackRecord trackRecord2 = new TrackRecord(
                        track,
                        0,
                        0,
                        cursor.getDouble(4),
                        cursor.getDouble(3),
                        (float) cursor.getDouble(5),
                        new Date(cursor.getLong(6)),
                        type,
                        cursor.getString(1),
                        cursor.getString(2));
                loadOsmData(trackRecord2, j);
                trackRecord = trackRecord2;
            } else {
                // For a photo, poicolor (column 23) is read back as its variant, the column
                // buildPoiValues writes it to.
                if (z2) {
                    GeoPhoto o = new GeoPhoto(
                            track,
                            0,
                            0,
                            cursor.getDouble(4),
                            cursor.getDouble(3),
                            (float) cursor.getDouble(5),
                            new Date(cursor.getLong(6)),
                            type,
                            cursor.getString(1),
                            cursor.getString(2));
                    o.imagePath = string;
                    o.variant = cursor.getInt(23);
                    trackRecord = o;
                } else {
                    trackRecord = new Waypoint(
                            track,
                            0,
                            0,
                            cursor.getDouble(4),
                            cursor.getDouble(3),
                            (float) cursor.getDouble(5),
                            new Date(cursor.getLong(6)),
                            type,
                            cursor.getString(1),
                            cursor.getString(2));
                }
            }
        }
        // The symbol is the registry name of the waypoint's type. The registry lookup is by the
        // type read from poitipo.
        trackRecord.symbol = Waypoint.getTypeRegistry().getTypeById(trackRecord.type).name;
        trackRecord.id = j;
        trackRecord.trackId = cursor.getLong(9);
        // Links come from tracks_wpts, so a waypoint owned by one track can list others.
        trackRecord.linkedTrackIds = getPoiTrackIds(trackRecord.id);
        trackRecord.setFolder(cursor.getString(15));
        trackRecord.serverId = cursor.getInt(18);
        trackRecord.city = cursor.getString(16);
        trackRecord.country = cursor.getString(17);
        trackRecord.user = cursor.getString(19);
        trackRecord.maxZoom = cursor.getInt(21);
        trackRecord.minZoom = cursor.getInt(22);
        trackRecord.pointX = cursor.getFloat(24);
        trackRecord.pointY = cursor.getFloat(25);
        trackRecord.axisX = cursor.getInt(26) > 0;
        if (cursor.getInt(27) > 0) {
            z3 = true;
        }
        trackRecord.axisY = z3;
        if (trackRecord.folder == null || !WptFolders.getFolderIdSet().contains(trackRecord.folder)) {
            trackRecord.setFolder("---");
        }
        // Attachments are loaded unless z is true. The area query passes true, which keeps
        // map-area reads lighter.
        if (!z) {
            trackRecord.setOverlays(getExtensions(trackRecord.id));
        }
        return trackRecord;
    }

    /**
     * Re-points stored attachment paths whose file no longer exists to a file with the same name
     * in directory str, and returns how many rows were changed. For example, a missing
     * "/old/pics/a.jpg" becomes "/new/a.jpg" when str is "/new" and that file exists.
     */
    public int fixExtFilePaths(String str) {
        int i = 0;
        try {
            openDb();
            db.beginTransaction();
            try {
                Cursor query = db.query(
                        true,
                        "ext",
                        new String[] {"_id", "extpoi", "exttipo", "extsubtipo", "extdata", "exttrack"},
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
                try {
                    int count = query.getCount();
                    for (int i2 = 0; i2 < count; i2++) {
                        query.moveToNext();
                        // Only rows whose exttipo ordinal is below 3 are treated as file paths.
                        // Other types are left as stored.
                        if (query.getInt(2) < 3) {
                            String string = query.getString(4);
                            if (string != null) {
                                File file = new File(string);
                                if (!file.exists()) {
                                    File file2 = new File(str, file.getName());
                                    if (file2.exists()) {
                                        String absolutePath = file2.getAbsolutePath();
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("extdata", absolutePath);
                                        db.update("ext", contentValues, "_id=" + query.getLong(0), null);
                                        i++;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th2) {
                    if (query != null) {
                        try {
                            query.close();
                        } catch (Throwable th3) {
                            th2.addSuppressed(th3);
                        }
                    }
                    throw th2;
                }
                query.close();
            } catch (Exception unused) {
            }
            // The transaction commits even when the scan above failed, keeping whatever updates
            // were made before the failure.
            db.setTransactionSuccessful();
        } catch (Exception unused2) {
        } finally {
            db.endTransaction();
            closeDb();
        }
        return i;
    }

    /**
     * One waypoint per remaining row, in cursor order. The cursor must be positioned before its
     * first row.
     */
    public final ArrayList readPois(Track track, Cursor cursor, boolean z, boolean z2) {
        int count = cursor.getCount();
        ArrayList arrayList = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            cursor.moveToNext();
            arrayList.add(readPoi(track, cursor, z, z2));
        }
        return arrayList;
    }

    /**
     * Updates only the name and description of one waypoint row. _id is set to its own value, so
     * the key is unchanged. Other columns and side tables stay as stored.
     */
    public synchronized void updatePoiBasics(Waypoint waypoint) {
        try {
            openDb();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", Long.valueOf(waypoint.id));
            contentValues.put("poidescr", waypoint.getDescription());
            contentValues.put("poiname", waypoint.getName());
            contentValues.put("_id", Long.valueOf(waypoint.id));
            db.update("pois", contentValues, "_id=" + waypoint.id, null);
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
    }

    /**
     * Appends the waypoints linked to the track through tracks_wpts, each loaded by loadPoi with
     * this track as owner. It uses db directly, so the caller must hold it open.
     */
    public final void loadTrackPois(Track track, ArrayList arrayList, boolean z) {
        try {
            Cursor query = db.query(
                    true,
                    "tracks_wpts",
                    new String[] {"trk", "wpt"},
                    "trk=" + track.dbId,
                    null,
                    null,
                    null,
                    null,
                    null);
            try {
                int count = query.getCount();
                for (int i = 0; i < count; i++) {
                    query.moveToNext();
                    // loadPoi nests openDb/closeDb on the same handle. A link whose waypoint row
                    // is gone yields null from loadPoi, and that null is added as is.
                    arrayList.add(loadPoi(track, query.getLong(1), z));
                }
            } catch (Throwable th2) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th3) {
                        th2.addSuppressed(th3);
                    }
                }
                throw th2;
            }
            query.close();
        } catch (SQLException unused) {
        }
    }

    /**
     * Updates only the name and description of one tracks row. Segments, points and waypoints are
     * not touched.
     */
    public synchronized void updateTrackBasics(Track track) {
        try {
            openDb();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", Long.valueOf(track.dbId));
            contentValues.put("trackdescr", track.getDescription());
            contentValues.put("trackname", track.getName());
            contentValues.put("_id", Long.valueOf(track.dbId));
            db.update("tracks", contentValues, "_id=" + track.dbId, null);
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
    }

    /**
     * Returns the ids of every track linked to the waypoint through tracks_wpts. The result is an
     * empty array when there are none or when the query fails. It needs db open.
     */
    public final long[] getPoiTrackIds(long j) {
        long[] jArr = new long[0];
        try {
            Cursor query = db.query(
                    true,
                    "tracks_wpts",
                    new String[] {"trk", "wpt"},
                    "wpt=" + j,
                    null,
                    null,
                    null,
                    null,
                    null);
            try {
                int count = query.getCount();
                // The array is sized to the row count, so its order follows the cursor.
                jArr = new long[count];
                for (int i = 0; i < count; i++) {
                    query.moveToNext();
                    jArr[i] = query.getLong(0);
                }
            } catch (Throwable th2) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th3) {
                        th2.addSuppressed(th3);
                    }
                }
                throw th2;
            }
            query.close();
        } catch (Exception unused) {
        }
        return jArr;
    }

    /**
     * Updates only the name and description of one segment row. A segment still at -1 matches no
     * row.
     */
    public synchronized void updateSegmentBasics(TrackPath trackPath) {
        try {
            openDb();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", Long.valueOf(trackPath.dbId));
            contentValues.put("segdescr", trackPath.getDescription());
            contentValues.put("segname", trackPath.getName());
            contentValues.put("_id", Long.valueOf(trackPath.dbId));
            db.update("segments", contentValues, "_id=" + trackPath.dbId, null);
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
    }

    /**
     * Builds one ext row: j is the owner key (waypoint id, negated segment id or track key), j2
     * the track id stored in exttrack, and the media type is stored by ordinal with its request
     * code in extsubtipo.
     */
    public final ContentValues buildExtValues(long j, long j2, MediaOpener ox) {
        ContentValues contentValues = new ContentValues();
        contentValues.clear();
        contentValues.put("extpoi", Long.valueOf(j));
        contentValues.put("extdata", ox.getPath());
        contentValues.put("exttipo", Integer.valueOf(ox.mediaType.ordinal()));
        contentValues.put("extsubtipo", Integer.valueOf(ox.requestCode));
        contentValues.put("exttrack", Long.valueOf(j2));
        return contentValues;
    }

    // Writes the segment row and appends only the points not yet stored (from cachedSize on)
    public final void saveSegment(Track track, TrackPath trackPath, SQLiteDatabase sQLiteDatabase) {
        // An empty segment gets neither a row nor points. Its dbId stays as it was.
        if (trackPath.size() == 0) {
            return;
        }
        ContentValues buildSegmentValues = buildSegmentValues(track, trackPath);
        // An unsaved segment is inserted and takes its new row id. A stored one has its summary
        // row updated in place.
        if (trackPath.dbId == -1) {
            trackPath.dbId = sQLiteDatabase.insert("segments", null, buildSegmentValues);
        } else {
            sQLiteDatabase.update("segments", buildSegmentValues, "_id=" + trackPath.dbId, null);
        }
        try {
            List<TrackPoint2> readPoints = trackPath.readPoints();
            int size = trackPath.size();
            // More points counted as stored than the segment now holds: the count is logged and
            // clamped, no stored rows are removed, and the loop below appends nothing. For
            // example, cachedSize 120 with 100 points becomes 100.
            if (trackPath.cachedSize > size) {
                Log.e("trackdb-->", "error puntos de m\u00e1s!");
                trackPath.cachedSize = size;
            }
            // Appends only the points beyond cachedSize. For example, cachedSize 100 with 130
            // points inserts indexes 100 to 129. The counter is raised per inserted row.
            for (int i = trackPath.cachedSize; i < size; i++) {
                TrackPoint2 trackPoint2 = readPoints.get(i);
                buildSegmentValues.clear();
                buildSegmentValues.put("trkptlat", Double.valueOf(trackPoint2.latitude));
                buildSegmentValues.put("trkptlon", Double.valueOf(trackPoint2.longitude));
                buildSegmentValues.put("trkptalt", Float.valueOf(trackPoint2.altitude));
                long j = trackPoint2.time;
                if (j != 0) {
                    buildSegmentValues.put("trkpttime", Long.valueOf(j));
                }
                buildSegmentValues.put("trkptseg", Long.valueOf(trackPath.dbId));
                if (trackPoint2 instanceof ThresholdPoint && ((ThresholdPoint) trackPoint2).hasThresholds()) {
                    buildSegmentValues.put(
                            "trkptsen",
                            ByteArrayConverter.buildFloatBytes(
                                    ((ThresholdPoint) trackPoint2).getThresholds(),
                                    ((ThresholdPoint) trackPoint2).getMaxIndex()));
                }
                sQLiteDatabase.insert("trackpoints", null, buildSegmentValues);
                trackPath.cachedSize++;
            }
        } finally {
            // Releases the lock taken by readPoints even when an insert fails.
            trackPath.releaseReadLock();
        }
    }

    /**
     * Maps a segment's fields to segments columns, with segtrack taken from track.dbId, so the
     * track must already have its row id. It is used for both inserts and updates.
     */
    public final ContentValues buildSegmentValues(Track track, TrackPath trackPath) {
        ContentValues contentValues = new ContentValues();
        // A null name or description is left out, so an update keeps the stored text rather than
        // clearing it.
        if (trackPath.getName() != null) {
            contentValues.put("segname", trackPath.getName());
        }
        if (trackPath.getDescription() != null) {
            contentValues.put("segdescr", trackPath.getDescription());
        }
        contentValues.put("segfechaini", Long.valueOf(trackPath.startTime));
        // The end date is start plus paused time, which readTrack subtracts again to restore
        // pausedTime.
        contentValues.put("segfechafin", Long.valueOf(trackPath.startTime + trackPath.pausedTime));
        contentValues.put("segtimeup", Long.valueOf(trackPath.maxTime));
        contentValues.put("segtimedown", Long.valueOf(trackPath.lastTime));
        contentValues.put("segmaxalt", Double.valueOf(trackPath.maxElevation));
        contentValues.put("segminalt", Double.valueOf(trackPath.minElevation));
        contentValues.put("segavgspeed", Double.valueOf(trackPath.avgSpeed));
        contentValues.put("segupalt", Double.valueOf(trackPath.ascent));
        contentValues.put("segupdist", Double.valueOf(trackPath.upDistance));
        contentValues.put("segdowndist", Double.valueOf(trackPath.downDistance));
        contentValues.put("segdownalt", Double.valueOf(trackPath.descent));
        contentValues.put("segdist", Double.valueOf(trackPath.length));
        contentValues.put("segtimemov", Long.valueOf(trackPath.movingTime));
        contentValues.put("segtrack", Long.valueOf(track.dbId));
        contentValues.put("segmaxspeed", Double.valueOf(trackPath.maxSpeed));
        contentValues.put("segcolor", Integer.valueOf(trackPath.lineColor));
        contentValues.put("segstroke", Float.valueOf(trackPath.lineWidth));
        RoadStyle roadStyle = trackPath.style;
        // segstate holds the serialized road style, or SQL NULL when there is none, which
        // readTrack then skips.
        contentValues.put("segstate", roadStyle != null ? RoadStyle.serialize(roadStyle) : null);
        contentValues.put("segfill", Integer.valueOf(trackPath.fillEnabled ? 1 : 0));
        contentValues.put("segfillColor", Integer.valueOf(trackPath.colorIndex));
        contentValues.put("segmaxaltlat", Double.valueOf(trackPath.maxElevX));
        contentValues.put("segmaxaltlon", Double.valueOf(trackPath.maxElevY));
        contentValues.put("segminaltlat", Double.valueOf(trackPath.minElevX));
        contentValues.put("segminaltlon", Double.valueOf(trackPath.minElevY));
        contentValues.put("segmaxvellat", Double.valueOf(trackPath.maxSpeedLat));
        contentValues.put("segmaxvellon", Double.valueOf(trackPath.maxSpeedLon));
        contentValues.put("segstps", Integer.valueOf(trackPath.sampleCount));
        return contentValues;
    }

    /**
     * Rewrites every segment's summary row in one transaction. Points are not touched, and
     * segments at -1 match no row. Attachment rows are rewritten only for segments that currently
     * have overlays.
     */
    public synchronized boolean updateSegments(Track track) {
        try {
            openDb();
            db.beginTransaction();
            for (TrackPath trackPath : track.getSegments()) {
                ContentValues buildSegmentValues = buildSegmentValues(track, trackPath);
                db.update("segments", buildSegmentValues, "_id=" + trackPath.dbId, null);
                if (!trackPath.getOverlays().isEmpty()) {
                    saveSegmentExtensions(track.dbId, trackPath, true);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            db.endTransaction();
            closeDb();
        }
    }

    /**
     * Maps a track's fields to tracks columns for both inserts and updates.
     */
    public final ContentValues buildTrackValues(Track track) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("trackname", track.getName());
        contentValues.put("trackdescr", track.getDescription());
        contentValues.put("trackfechaini", Long.valueOf(track.getDate().getTime()));
        contentValues.put("tracktipo", Integer.valueOf(track.typeId));
        // trackestado is always written as 0.
        contentValues.put("trackestado", (Integer) 0);
        contentValues.put("trackfolder", track.folder);
        contentValues.put("trackciudad", track.city);
        contentValues.put("trackpais", track.country);
        contentValues.put("trackidserver", Long.valueOf(track.serverId));
        contentValues.put("trackuser", track.user);
        contentValues.put("trackstrav", Long.valueOf(track.stravaId));
        contentValues.put("trackuserid", Long.valueOf(track.userId));
        contentValues.put("trackdificultad", Integer.valueOf(track.difficulty));
        contentValues.put("trackdir", track.direction);
        ModalityData ibp = track.getModalityData();
        if (ibp != null) {
            // The summary and the optional JSON share one column, joined by "#-#". For example,
            // summary "S" with JSON "{}" is stored as "S#-#{}", and with no JSON just "S".
            contentValues.put(
                    "trackibpmod",
                    ibp.summary
                            + (ibp.json != null ? "#-#" + ibp.json : ""));
            contentValues.put("trackibpref", ibp.reference);
        }
        GeoPoint startPoint = track.getFirstPoint();
        // Start coordinates are written only when the track has a first point. Otherwise the
        // columns are left out, so an update keeps their stored values.
        if (startPoint != null) {
            contentValues.put("tracklat", Double.valueOf(startPoint.latitude));
            contentValues.put("tracklon", Double.valueOf(startPoint.longitude));
        }
        contentValues.put("trackcoef", Float.valueOf(track.sessionValue));
        return contentValues;
    }

    /**
     * Drops the stored rows of the segments from index i to the end, marks them unsaved, and lets
     * saveTrackFull insert them again from memory. For example, with 4 segments and i = 2,
     * segments 2 and 3 get new row ids and have all their points rewritten. An i past the end
     * deletes nothing.
     */
    public synchronized boolean deleteSegmentsFrom(Track track, int i) {
        try {
            openDb();
            int size = track.getSegments().size();
            for (int i2 = i; i2 < size; i2++) {
                TrackPath trackPath = track.getSegments().get(i2);
                if (trackPath.dbId != -1) {
                    db.delete("trackpoints", "trkptseg=" + trackPath.dbId, null);
                    db.delete("segments", "_id=" + trackPath.dbId, null);
                    trackPath.cachedSize = 0;
                    trackPath.dbId = -1;
                }
            }
            // false skips elevation smoothing and saves only segments that are unsaved or have
            // unsaved points, which includes every segment just reset.
            saveTrackFull(track, false);
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Builds the pois row for a waypoint and also changes it: a negative id is replaced by nextId.
     * For example, seq 56 in sqlite_sequence gives id 57. nextId reads db, so it must be open.
     */
    public final ContentValues buildPoiValues(Waypoint waypoint) {
        long j = waypoint.id;
        waypoint.id = j < 0 ? nextId(db, "pois") : j;
        // New unnamed waypoints of a type without its own name get a zero-padded numeric name
        if (!Aplicacion.instance.settings.noAutoNames && j < 0 && waypoint.getName().isEmpty()
                && Waypoint.hasDefaultName(waypoint.type)) {
            // Example: id 57 becomes the name "0000057". Only new waypoints (negative id on entry)
            // with an empty name qualify.
            waypoint.setName(String.format(Aplicacion.fallbackLocale, "%07d", Long.valueOf(waypoint.id)));
        } else {
            // Every waypoint that does not get an automatic name is passed, with its id, to
            // WptFileWriter.write.
            WptFileWriter.write(waypoint, waypoint.id, 0);
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", Long.valueOf(waypoint.id));
        contentValues.put("poiname", waypoint.getName());
        contentValues.put("poidescr", waypoint.getDescription());
        contentValues.put("poilat", Double.valueOf(waypoint.latitude));
        contentValues.put("poilon", Double.valueOf(waypoint.longitude));
        contentValues.put("poialt", Float.valueOf(waypoint.altitude));
        contentValues.put("poiciudad", waypoint.city);
        contentValues.put("poipais", waypoint.country);
        contentValues.put("poiidserver", Long.valueOf(waypoint.serverId));
        contentValues.put("poiuser", waypoint.user);
        contentValues.put("poima_z", Integer.valueOf(waypoint.maxZoom));
        contentValues.put("poimi_z", Integer.valueOf(waypoint.minZoom));
        contentValues.put("poix_p", Float.valueOf(waypoint.pointX));
        contentValues.put("poiy_p", Float.valueOf(waypoint.pointY));
        contentValues.put("poix_a", Boolean.valueOf(waypoint.axisX));
        contentValues.put("poiy_a", Boolean.valueOf(waypoint.axisY));
        Date date = waypoint.date;
        if (date != null) {
            contentValues.put("poitime", Long.valueOf(date.getTime()));
        }
        contentValues.put("poitipo", Integer.valueOf(waypoint.type));
        contentValues.put("poitrack", Long.valueOf(waypoint.trackId));
        // Only a type-2 PoiRecord fills the extra text and found-date columns. A GeoPhoto stores
        // its path in poiuri and its variant in poicolor, which readPoi reads back the same way.
        if (waypoint.type == 2 && (waypoint instanceof PoiRecord)) {
            PoiRecord s = (PoiRecord) waypoint;
            contentValues.put("poicache", s.getDescription());
            if (s.getModified() != null) {
                contentValues.put("poifounddate", Long.valueOf(s.getModified().getTime()));
            }
            contentValues.put("poinotes", s.getUrl());
            contentValues.put("poiurl", s.getEmail());
            contentValues.put("poiurlname", s.getPhone());
        } else if (waypoint instanceof GeoPhoto) {
            GeoPhoto o = (GeoPhoto) waypoint;
            contentValues.put("poiuri", o.imagePath);
            contentValues.put("poicolor", Integer.valueOf(o.variant));
        }
        if (waypoint.folder != null) {
            contentValues.put("poifolder", waypoint.folder);
        }
        return contentValues;
    }

    /**
     * Saves a track step by step. The track row is inserted once, and only segments that are new
     * or have points beyond cachedSize are written, unless z forces every segment to be written
     * after elevation smoothing. Waypoints are inserted or reassigned, and attachments are
     * rewritten, all in one transaction. It returns false after a toast on failure.
     */
    public synchronized boolean saveTrackFull(Track track, boolean z) {
        try {
            openDb();
            try {
                db.beginTransaction();
                // -1 marks an unsaved track. Once the row exists, later calls only update the
                // parts below.
                if (track.dbId == -1) {
                    track.dbId = db.insert("tracks", null, buildTrackValues(track));
                }
                if (track.dbId != -1) {
                    // Only a track whose lat is exactly 999.0 gets its start coordinates filled
                    // from the first point, both in memory and in the row.
                    if (track.lat == 999.0d) {
                        GeoPoint startPoint = track.getFirstPoint();
                        if (startPoint != null) {
                            ContentValues contentValues;
                            track.lat = startPoint.latitude;
                            track.lon = startPoint.longitude;
                            contentValues = new ContentValues();
                            contentValues.put("tracklat", Double.valueOf(startPoint.latitude));
                            contentValues.put("tracklon", Double.valueOf(startPoint.longitude));
                            db.update("tracks", contentValues, "_id=" + track.dbId, null);
                        }
                    }
                    // Smoothing runs only when z is set and elevation is enabled in settings. It
                    // rewrites points in memory, which is why z also forces every segment through
                    // saveSegment.
                    if (z) {
                        AppSettings appSettings = Aplicacion.instance.settings;
                        if (appSettings.elevationEnabled) {
                            ElevationTools.smoothElevations(track, appSettings.elevationSource);
                            track.accumulateSegments();
                        }
                    }
                    for (TrackPath trackPath : track.getSegments()) {
                        // With z false, a fully stored segment is skipped. For example, dbId 8
                        // with cachedSize equal to size writes nothing.
                        if (z || trackPath.dbId == -1 || trackPath.cachedSize < trackPath.size()) {
                            saveSegment(track, trackPath, db);
                        }
                    }
                    for (Waypoint waypoint : track.getWaypoints()) {
                        // A waypoint that belonged to another track is moved to this one. It is
                        // inserted if it has no id yet, or updated in place if it has one. Both
                        // calls nest on the open handle.
                        if (waypoint.trackId != track.dbId) {
                            waypoint.trackId = track.dbId;
                            if (waypoint.id <= 0) {
                                saveWaypoint(waypoint);
                            } else {
                                updatePoiSafe(waypoint);
                            }
                        } else if (waypoint.id <= 0) {
                            // A waypoint already owned by this track is written only when it has
                            // never been stored. Stored ones are left as they are.
                            saveWaypoint(waypoint);
                        }
                    }
                    // true clears the old attachment rows first, so repeated saves do not
                    // duplicate them.
                    saveTrackExtensions(track, true);
                }
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Fills a TrackRecord from its poi_osm row and its osmtags rows, both keyed by the pois row id
     * j. It needs db open, and failures leave the record partly filled.
     */
    public final void loadOsmData(TrackRecord trackRecord, long j) {
        try {
            Cursor query = db.query(
                    true,
                    "poi_osm",
                    new String[] {"_id", "osmserv", "osmver", "osmchan", "osmedt"},
                    "_id=" + j,
                    null,
                    null,
                    null,
                    null,
                    null);
            try {
                if (query.getCount() > 0) {
                    query.moveToNext();
                    // osmchan, osmserv, osmedt and osmver feed chunks, id, edit date and version.
                    // Those are the same values saveOsmData writes.
                    trackRecord.setChunks(query.getLong(3));
                    trackRecord.setId(query.getLong(1));
                    trackRecord.setEditDate(query.getLong(4));
                    trackRecord.setVersion(query.getLong(2));
                }
                try {
                    Cursor query2 = db.query(
                            true, "osmtags", new String[] {"_id", "osmtgname", "osmtagval"}, "_id=" + j, null, null,
                            null, null, null);
                    try {
                        int count = query2.getCount();
                        if (count > 0) {
                            ArrayList arrayList = new ArrayList();
                            for (int i = 0; i < count; i++) {
                                query2.moveToNext();
                                String string = query2.getString(1);
                                // A tag with a null or empty name is dropped, and a null value
                                // becomes "". For example, ("name", null) becomes ("name", "").
                                if (string != null && !string.isEmpty()) {
                                    String string2 = query2.getString(2);
                                    if (string2 == null) {
                                        string2 = "";
                                    }
                                    arrayList.add(new HttpHeader(string, string2));
                                }
                            }
                            trackRecord.addTags(arrayList);
                        }
                    } catch (Throwable th2) {
                        if (query2 != null) {
                            try {
                                query2.close();
                            } catch (Throwable th3) {
                                th2.addSuppressed(th3);
                            }
                        }
                        throw th2;
                    }
                    query2.close();
                } catch (Exception unused) {
                }
            } catch (Throwable th4) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th5) {
                        th4.addSuppressed(th5);
                    }
                }
                throw th4;
            }
            query.close();
        } catch (Exception unused2) {
        }
    }

    /**
     * Renames a folder by moving every track and waypoint that uses the old name str to str2. Both
     * names are bound as arguments.
     */
    public synchronized boolean updateFolder(String str, String str2) {
        try {
            openDb();
            ContentValues contentValues = new ContentValues();
            contentValues.put("trackfolder", str2);
            db.update("tracks", contentValues, "trackfolder=?", new String[] {str});
            contentValues.clear();
            contentValues.put("poifolder", str2);
            db.update("pois", contentValues, "poifolder=?", new String[] {str});
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Collects folder names: the known folder ids first, then any other track folder, then any
     * other waypoint folder, each added once. Each query fails on its own with a toast, so one
     * failure still leaves the other results.
     */
    public synchronized String[] getTrackFolders() {
        ArrayList arrayList = new ArrayList(ArrayUtils.toList(WptFolders.getFolderIds()));
        try {
            openDb();
            try {
                Cursor rawQuery = db.rawQuery("SELECT DISTINCT trackfolder FROM tracks", null);
                try {
                    int count = rawQuery.getCount();
                    for (int i = 0; i < count; i++) {
                        rawQuery.moveToNext();
                        String string = rawQuery.getString(0);
                        // Null folders are skipped, and contains keeps the list free of repeats.
                        // For example, "A" found in both tables is listed once.
                        if (string != null && !arrayList.contains(string)) {
                            arrayList.add(string);
                        }
                    }
                } catch (Throwable th2) {
                    if (rawQuery != null) {
                        try {
                            rawQuery.close();
                        } catch (Throwable th3) {
                            th2.addSuppressed(th3);
                        }
                    }
                    throw th2;
                }
                rawQuery.close();
            } catch (Exception unused) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            }
            try {
                Cursor rawQuery2 = db.rawQuery("SELECT DISTINCT poifolder FROM pois", null);
                try {
                    int count2 = rawQuery2.getCount();
                    for (int i2 = 0; i2 < count2; i2++) {
                        rawQuery2.moveToNext();
                        String string2 = rawQuery2.getString(0);
                        if (string2 != null && !arrayList.contains(string2)) {
                            arrayList.add(string2);
                        }
                    }
                } catch (Throwable th4) {
                    if (rawQuery2 != null) {
                        try {
                            rawQuery2.close();
                        } catch (Throwable th5) {
                            th4.addSuppressed(th5);
                        }
                    }
                    throw th4;
                }
                rawQuery2.close();
            } catch (Exception unused2) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            }
        } catch (Exception unused3) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
        return (String[]) arrayList.toArray(new String[0]);
    }

    /**
     * Rewrites the track row, every segment summary row and the attachment rows in one
     * transaction. Points and waypoints are not touched.
     */
    public synchronized boolean updateTrack(Track track) {
        try {
            openDb();
            ContentValues buildTrackValues = buildTrackValues(track);
            db.beginTransaction();
            db.update("tracks", buildTrackValues, "_id=" + track.dbId, null);
            for (TrackPath trackPath : track.getSegments()) {
                ContentValues buildSegmentValues = buildSegmentValues(track, trackPath);
                db.update("segments", buildSegmentValues, "_id=" + trackPath.dbId, null);
            }
            // true deletes the existing track and segment attachment rows before inserting the
            // current ones.
            saveTrackExtensions(track, true);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            db.endTransaction();
            closeDb();
        }
    }

    /**
     * Appends every stored track to the caller's list and returns that same list. z and z2 choose
     * the detail level as in readTrack, and photo forcing is off.
     */
    public synchronized ArrayList readAllTracks(ArrayList arrayList, boolean z, boolean z2) {
        try {
            openDb();
            Cursor query = db.query(
                    "tracks",
                    new String[] {
                        "_id",
                        "trackname",
                        "trackdescr",
                        "trackfechaini",
                        "trackestado",
                        "tracktipo",
                        "trackdir",
                        "trackfolder",
                        "tracklat",
                        "tracklon",
                        "trackciudad",
                        "trackpais",
                        "trackidserver",
                        "trackdificultad",
                        "trackuser",
                        "trackuserid",
                        "trackibpmod",
                        "trackibp",
                        "trackibpref",
                        "trackcoef",
                        "trackstrav"
                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            try {
                int count = query.getCount();
                for (int i = 0; i < count; i++) {
                    query.moveToNext();
                    // readTrack runs its own segment, point and waypoint queries on the same
                    // handle while this cursor stays open.
                    arrayList.add(readTrack(query, z, z2, false));
                }
                query.close();
            } catch (Throwable th2) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th3) {
                        th2.addSuppressed(th3);
                    }
                }
                throw th2;
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
        return arrayList;
    }

    /**
     * Runs updateTrack for each track inside one outer transaction. A track that fails leaves its
     * nested transaction unsuccessful. Android then rolls back the whole outer transaction, so
     * either all updates land or none do.
     */
    public synchronized boolean updateTracks(ArrayList arrayList) {
        try {
            openDb();
            db.beginTransaction();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                // The early return still goes through the finally, which ends the outer
                // transaction without marking it successful.
                if (!updateTrack((Track) it.next())) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            db.endTransaction();
            closeDb();
        }
    }

    /**
     * Loads summary-only tracks for a set of ids. Rows come back in database order, not in the
     * order of jArr, and unknown ids are simply absent.
     */
    public synchronized ArrayList getTracksByIds(long[] jArr) {
        ArrayList arrayList = new ArrayList();
        if (jArr.length == 0) {
            return arrayList;
        }
        StringBuilder sb = new StringBuilder();
        // Builds the filter text. For example, {4, 9} gives "_id IN (4,9) ". The trailing comma is
        // removed, which is why an empty array returns earlier.
        sb.append("_id").append(" IN (");
        for (long j : jArr) {
            sb.append(j).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(") ");
        try {
            openDb();
            Cursor query = db.query(
                    "tracks",
                    new String[] {
                        "_id",
                        "trackname",
                        "trackdescr",
                        "trackfechaini",
                        "trackestado",
                        "tracktipo",
                        "trackdir",
                        "trackfolder",
                        "tracklat",
                        "tracklon",
                        "trackciudad",
                        "trackpais",
                        "trackidserver",
                        "trackdificultad",
                        "trackuser",
                        "trackuserid",
                        "trackibpmod",
                        "trackibp",
                        "trackibpref",
                        "trackcoef",
                        "trackstrav"
                    },
                    sb.toString(),
                    null,
                    null,
                    null,
                    null);
            try {
                int count = query.getCount();
                for (int i = 0; i < count; i++) {
                    query.moveToNext();
                    arrayList.add(readTrack(query, false, false, false));
                }
                query.close();
            } catch (Throwable th2) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th3) {
                        th2.addSuppressed(th3);
                    }
                }
                throw th2;
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
        return arrayList;
    }

    /**
     * Rewrites only the tracks row. Segments, points, waypoints and attachments are not touched.
     */
    public synchronized boolean updateTrackRow(Track track) {
        try {
            openDb();
            ContentValues buildTrackValues = buildTrackValues(track);
            db.update("tracks", buildTrackValues, "_id=" + track.dbId, null);
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Reads waypoints inside a latitude/longitude box, bounds included. For example, 40.0 to 41.0
     * and -4.0 to -3.0 keep a point at 40.5, -3.5. Bounds are bound as strings. Attachments are
     * not loaded, and any failure gives an empty list.
     */
    public final ArrayList queryPoisInArea(double d, double d2, double d3, double d4, int i) {
        ArrayList arrayList;
        try {
            openDb();
            arrayList = null;
            try (Cursor query = db.query(
                    true,
                    "pois",
                    new String[] {
                            "_id",
                            "poiname",
                            "poidescr",
                            "poilat",
                            "poilon",
                            "poialt",
                            "poitime",
                            "poitipo",
                            "poiuri",
                            "poitrack",
                            "poicache",
                            "poifounddate",
                            "poinotes",
                            "poiurl",
                            "poiurlname",
                            "poifolder",
                            "poiciudad",
                            "poipais",
                            "poiidserver",
                            "poiuser",
                            "poiuserid",
                            "poima_z",
                            "poimi_z",
                            "poicolor",
                            "poix_p",
                            "poiy_p",
                            "poix_a",
                            "poiy_a"
                    },
                    "poilat>=? AND poilat<=? AND poilon>=? AND poilon<=?",
                    new String[] {
                            String.valueOf(d),
                            String.valueOf(d2),
                            String.valueOf(d3),
                            String.valueOf(d4)
                    },
                    null,
                    null,
                    null,
                    null)) {
                arrayList = readPois(null, query, true, false);
            } catch (Exception unused) {
            }
        } finally {
            closeDb();
        }
        return arrayList == null ? new ArrayList() : arrayList;
    }

    /**
     * Rewrites one stored waypoint and its side rows in a transaction on the given handle. A
     * GroundOverlay is never written.
     */
    public final void updatePoi(Waypoint waypoint, SQLiteDatabase sQLiteDatabase) {
        if (waypoint instanceof GroundOverlay) {
            return;
        }
        try {
            sQLiteDatabase.beginTransaction();
            ContentValues buildPoiValues = buildPoiValues(waypoint);
            sQLiteDatabase.update("pois", buildPoiValues, "_id=" + waypoint.id, null);
            // All attachment rows of the waypoint are deleted and its current overlays inserted
            // again, so the stored set matches memory.
            sQLiteDatabase.delete("ext", "extpoi=" + waypoint.id, null);
            if (!waypoint.getOverlays().isEmpty()) {
                for (MediaOpener ox : waypoint.getOverlays()) {
                    sQLiteDatabase.insert(
                            "ext",
                            null,
                            buildExtValues(
                                    waypoint.id, waypoint.track != null ? waypoint.track.dbId : -1L, ox));
                }
            }
            // OSM data is kept only for a type-91 TrackRecord. Any other waypoint loses poi_osm
            // and osmtags rows left from an earlier type.
            if ((waypoint instanceof TrackRecord) && waypoint.type == 91) {
                saveOsmData((TrackRecord) waypoint, sQLiteDatabase);
            } else {
                sQLiteDatabase.delete("poi_osm", "_id=" + waypoint.id, null);
                sQLiteDatabase.delete("osmtags", "_id=" + waypoint.id, null);
            }
            sQLiteDatabase.setTransactionSuccessful();
        } finally {
            sQLiteDatabase.endTransaction();
        }
    }

    /**
     * Reads every waypoint. z is readPoi's skip-attachments flag. Only SQLiteException is
     * swallowed, and other failures reach getPois, which shows the toast.
     */
    public final ArrayList getAllPois(boolean z) {
        ArrayList arrayList;
        try {
            openDb();
            arrayList = null;
            try (Cursor query = db.query(
                    true,
                    "pois",
                    new String[] {
                            "_id",
                            "poiname",
                            "poidescr",
                            "poilat",
                            "poilon",
                            "poialt",
                            "poitime",
                            "poitipo",
                            "poiuri",
                            "poitrack",
                            "poicache",
                            "poifounddate",
                            "poinotes",
                            "poiurl",
                            "poiurlname",
                            "poifolder",
                            "poiciudad",
                            "poipais",
                            "poiidserver",
                            "poiuser",
                            "poiuserid",
                            "poima_z",
                            "poimi_z",
                            "poicolor",
                            "poix_p",
                            "poiy_p",
                            "poix_a",
                            "poiy_a"
                    },
                    null,
                    null,
                    null,
                    null,
                    null,
                    null)) {
                arrayList = readPois(null, query, z, false);
            } catch (SQLiteException unused) {
            }
        } finally {
            closeDb();
        }
        return arrayList == null ? new ArrayList() : arrayList;
    }

    /**
     * Wraps updatePoi with openDb/closeDb. A failure gives false and a toast, and updatePoi's
     * transaction rolls back.
     */
    public synchronized boolean updatePoiSafe(Waypoint waypoint) {
        try {
            openDb();
            updatePoi(waypoint, db);
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        } finally {
            closeDb();
        }
    }

    /**
     * Reads the waypoints of one type. An SQLiteException gives an empty list.
     */
    public final ArrayList getPoisByType(int i, boolean z) {
        ArrayList arrayList;
        try {
            openDb();
            arrayList = null;
            try (Cursor query = db.query(
                    true,
                    "pois",
                    new String[] {
                            "_id",
                            "poiname",
                            "poidescr",
                            "poilat",
                            "poilon",
                            "poialt",
                            "poitime",
                            "poitipo",
                            "poiuri",
                            "poitrack",
                            "poicache",
                            "poifounddate",
                            "poinotes",
                            "poiurl",
                            "poiurlname",
                            "poifolder",
                            "poiciudad",
                            "poipais",
                            "poiidserver",
                            "poiuser",
                            "poiuserid",
                            "poima_z",
                            "poimi_z",
                            "poicolor",
                            "poix_p",
                            "poiy_p",
                            "poix_a",
                            "poiy_a"
                    },
                    "poitipo=" + i,
                    null,
                    null,
                    null,
                    null,
                    null)) {
                // Type 2 keeps only PoiRecord objects. Other types keep every row.
                arrayList = i == 2 ? readWaypoints(query, z) : readPois(null, query, z, false);
            } catch (SQLiteException unused) {
            }
        } finally {
            closeDb();
        }
        return arrayList == null ? new ArrayList() : arrayList;
    }

    /**
     * Updates several waypoints in one transaction. Each updatePoi nests its own transaction, and
     * a failure propagates to updatePoisSafe, rolling back the whole batch.
     */
    public final void updatePois(List list) {
        try {
            openDb();
            db.beginTransaction();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                updatePoi((Waypoint) it.next(), db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDb();
        }
    }

    /**
     * Returns the active folder names for display, starting with a default entry.
     */
    public String[] getFolderNames() {
        synchronized ("folders") {
            String[] strArr = null;
            try {
                openDb();
                // The projection is null (every column), so the indexes below depend on the
                // folders table's column order: 1 is the name and 3 the active flag written by
                // saveFolders.
                Cursor query = db.query("folders", null, null, null, null, null, null);
                try {
                    int count = query.getCount();
                    ArrayList arrayList = new ArrayList();
                    for (int i = 0; i < count; i++) {
                        query.moveToNext();
                        if (query.getInt(3) == 1) {
                            arrayList.add(query.getString(1));
                        }
                    }
                    // The localized default name is put first unless the list already starts with
                    // "---". For example, ["A","B"] becomes [default, "A", "B"].
                    if (arrayList.isEmpty() || !"---".equals(arrayList.get(0))) {
                        arrayList.add(0, Aplicacion.instance.getString(R.string.defaultt));
                    }
                    strArr = (String[]) arrayList.toArray(new String[0]);
                } catch (Throwable th3) {
                    if (query != null) {
                        try {
                            query.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                    }
                    throw th3;
                }
                query.close();
            } catch (Exception unused) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            } finally {
                closeDb();
            }
            // If reading failed, the caller still gets a one-entry array of "---".
            if (strArr == null || strArr.length == 0) {
                strArr = new String[] {"---"};
            }
            return strArr;
        }
    }

    /**
     * Wrapper that turns a failure of updatePois into false plus a toast.
     */
    public synchronized boolean updatePoisSafe(List list) {
        try {
            updatePois(list);
            return true;
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
            return false;
        }
    }

    // Merges the sensor readings of the "heart" table into the track points
    public final void loadHeartRate(Track track, boolean z) {
        // With z true, the points already carry their sensor values from the trkptsen blobs, so
        // only the statistics are gathered and the heart table is not read.
        if (z) {
            new HeartRateZones().collect(track);
            return;
        }
        // Stays null unless heart rows exist. The re-save at the end runs only when it is set.
        HeartRateZones sensorStatsCollector = null;
        try {
            openDb();
            try {
                Cursor query = db.query("heart", new String[] {"hrbpm", "hrresp", "hrposi", "hrdate", "hrspeed"}, "hrtrack=" + track.dbId, null, null, null, null);
                try {
                    int count = query.getCount();
                    if (count > 0) {
                        FloatList floatList = new FloatList();
                        FloatList floatList2 = new FloatList();
                        FloatList floatList3 = new FloatList();
                        FloatList floatList4 = new FloatList();
                        LongList longList = new LongList();
                        LongList longList2 = new LongList();
                        LongList longList3 = new LongList();
                        LongList longList4 = new LongList();
                        sensorStatsCollector = new HeartRateZones();
                        for (int i = 0; i < count; i++) {
                            query.moveToNext();
                            int i2 = query.getInt(0);
                            long j = query.getLong(3);
                            // Each row feeds at most one series, checked in the order bpm, hrposi,
                            // hrresp, hrspeed, and the first positive value wins. For example, bpm
                            // 0, hrposi 300 and hrresp 12 store only 300 - 273.16 = 26.84.
                            if (i2 > 0) {
                                floatList.add(i2);
                                longList.add(j);
                            } else {
                                float posi = query.getFloat(2);
                                if (posi > 0.0f) {
                                    floatList3.add(posi - 273.16f);
                                    longList3.add(j);
                                } else {
                                    float resp = query.getFloat(1);
                                    if (resp > 0.0f) {
                                        floatList2.add(resp);
                                        longList2.add(j);
                                    } else {
                                        float speed = query.getFloat(4);
                                        if (speed > 0.0f) {
                                            floatList4.add(speed);
                                            longList4.add(j);
                                        }
                                    }
                                }
                            }
                        }
                        // Every point of every segment is rebuilt, and distances between
                        // neighbours are recomputed, because some points are replaced by new
                        // objects.
                        for (TrackPath trackPath : track.getSegments()) {
                            ArrayList arrayList = new ArrayList();
                            TrackPoint2 trackPoint2 = null;
                            for (TrackPoint2 trackPoint23 : trackPath.readPoints()) {
                                // Each call gets the value of one series at the point's time. The
                                // fallback passed (-1.0, or -273.16 for the third series) is the
                                // value the test below compares against, with 4000 or 8000 as the
                                // last argument.
                                float apply = sensorStatsCollector.getStats(0).valueAt(floatList, longList, trackPoint23.time, -1.0f, 4000);
                                float apply2 = sensorStatsCollector.getStats(1).valueAt(floatList2, longList2, trackPoint23.time, -1.0f, 4000);
                                float apply3 = sensorStatsCollector.getStats(2).valueAt(floatList3, longList3, trackPoint23.time, -273.16f, 8000);
                                float apply4 = sensorStatsCollector.getStats(3).valueAt(floatList4, longList4, trackPoint23.time, -1.0f, 4000);
                                // The point becomes an ThresholdPoint carrying all four values
                                // as soon as any one passes its threshold in this test. Otherwise
                                // the original point is kept.
                                if (apply > 0.0f || apply2 > 0.0f || apply3 > -273.16f || apply4 > 0.0f) {
                                    ThresholdPoint extendedTrackPoint = new ThresholdPoint(trackPoint23.longitude, trackPoint23.latitude, trackPoint23.altitude, trackPoint23.time);
                                    extendedTrackPoint.addThresholds(new float[] {apply, apply2, apply3, apply4});
                                    trackPoint23 = extendedTrackPoint;
                                }
                                arrayList.add(trackPoint23);
                                if (trackPoint2 != null) {
                                    trackPoint2.distance = GeoMath.haversineDistance(trackPoint2.latitude, trackPoint2.longitude, trackPoint23.latitude, trackPoint23.longitude);
                                }
                                trackPoint2 = trackPoint23;
                            }
                            // The read lock from readPoints is released before the point list is
                            // replaced.
                            trackPath.releaseReadLock();
                            trackPath.setPoints(arrayList);
                        }
                    }
                } catch (Throwable th2) {
                    if (query != null) {
                        try {
                            query.close();
                        } catch (Throwable th3) {
                            th2.addSuppressed(th3);
                        }
                    }
                    throw th2;
                }
                query.close();
            } catch (Exception unused) {
            }
        } finally {
            closeDb();
        }
        // Once heart rows have been merged, the track is stored again in the blob form. Its
        // waypoints are loaded first so they survive the rewrite.
        if (sensorStatsCollector != null) {
            sensorStatsCollector.collect(track);
            if (track.getWaypoints().isEmpty()) {
                track.setWaypoints(getTrackPois(track, false));
            }
            // deleteTrack(true) removes the old rows, heart rows included, and detaches the
            // waypoints. saveTrack then inserts a new copy under a new id with the sensor values
            // in trkptsen, so later loads take the z path and callers holding the old id no longer
            // find it.
            deleteTrack(track, true);
            saveTrack(track);
        }
    }

    /**
     * Predicts the next row id of table str from sqlite_sequence. For example, seq 56 gives 57,
     * and a table with no entry gives 1. Without an insert between two calls, both return the same
     * id.
     */
    public final long nextId(SQLiteDatabase sQLiteDatabase, String str) {
        Cursor cursor = null;
        long j;
        try {
            cursor = sQLiteDatabase.rawQuery(
                    "select seq from sqlite_sequence where name=?",
                    new String[] {str});
            j = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (Throwable th2) {
            if (cursor != null) {
                cursor.close();
            }
            throw th2;
        }
        cursor.close();
        return j + 1;
    }

    /**
     * Loads one track by id at the detail level chosen by the flags, as in readTrack. It returns
     * null when no row matches or on failure (after a toast).
     */
    public synchronized Track getTrack(long j, boolean z, boolean z2, boolean z3) {
        Track track = null;
        try {
            openDb();
            Cursor query = db.query(
                    true,
                    "tracks",
                    new String[] {
                        "_id",
                        "trackname",
                        "trackdescr",
                        "trackfechaini",
                        "trackestado",
                        "tracktipo",
                        "trackdir",
                        "trackfolder",
                        "tracklat",
                        "tracklon",
                        "trackciudad",
                        "trackpais",
                        "trackidserver",
                        "trackdificultad",
                        "trackuser",
                        "trackuserid",
                        "trackibpmod",
                        "trackibp",
                        "trackibpref",
                        "trackcoef",
                        "trackstrav"
                    },
                    "_id=" + j,
                    null,
                    null,
                    null,
                    null,
                    null);
            try {
                if (query.getCount() > 0) {
                    query.moveToNext();
                    track = readTrack(query, z, z2, z3);
                }
                query.close();
            } catch (Throwable th2) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th3) {
                        th2.addSuppressed(th3);
                    }
                }
                throw th2;
            }
        } catch (Exception unused) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
        } finally {
            closeDb();
        }
        return track;
    }

    public TrackDatabase() {
        // A stored version below 31, or -1 when unreadable, triggers migration. On a new install,
        // openDb inside getDbVersion fails to open the missing file, createDatabase writes 31, and
        // no migration runs.
        if (31 > getDbVersion()) {
            try {
                openDb();
                // Migration and the version update share one open handle. A failure shows the
                // toast unless settings.suppressDbErrors is set.
                TrackDatabaseHelper.migrate(db, dbPath);
                TrackDatabaseHelper.replaceVersion(db, 31);
            } catch (Exception unused) {
                Aplicacion aplicacion = Aplicacion.instance;
                if (!aplicacion.settings.suppressDbErrors) {
                    aplicacion.showToastResourceOnMain(R.string.err_sqlite, Toast.LENGTH_LONG, 3);
                }
            } finally {
                closeDb();
            }
        }
    }
}
