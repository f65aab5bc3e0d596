/*
 * Static entry points for track storage; each one fetches the TrackDatabase singleton and
 * delegates to it. The InBackground and Async variants submit the same work to the application
 * worker pool and return at once. Several read paths catch SQLException and return null or an
 * empty list instead. Asynchronous saves report through a Handler held by a WeakReference and send
 * one of two message codes for success or failure. WptFolders reads and writes folder names
 * through this class, and buildFolderTrackGroup turns stored tracks into one track of markers.
 */
package unnamed;

import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public abstract class TrackDbOps {
    /**
     * Same as removeTrackFromDb; it serves as the task body for removeTrackInBackground.
     */
    public static void removeTrackDirect(Track track) {
        removeTrackFromDb(track);
    }

    /**
     * The sources are deleted only after the merged track is saved; a failed save returns null and
     * keeps them. On SQLException this returns the merge, or null if the merge itself threw.
     */
    public static Track createAndSaveTrack(ArrayList tracks, boolean deleteSources, boolean mergeFlag) {
        TrackDatabase db = TrackDatabase.getInstance();
        Track merged = null;

        try {
            merged = TrackFactory.merge(tracks, mergeFlag);
            // A saveTrack result of -1 marks a failed insert.
            if (db.saveTrack(merged) == -1L) {
                return null;
            }
            if (deleteSources) {
                db.deleteTracks(tracks);
            }
        } catch (SQLException e) {
            // database errors are ignored
        }

        return merged;
    }

    public static void saveTrackList(List tracks, boolean flag) {
        TrackDatabase db = TrackDatabase.getInstance();

        try {
            // The SQLException is dropped, so callers get no signal that the call failed.
            db.deleteTrackList(tracks, flag);
        } catch (SQLException e) {
            // database errors are ignored
        }
    }

    public static void updateTrack(Track track, boolean flag) {
        TrackDatabase.getInstance().deleteTrack(track, flag);
    }

    public static void updateTrackInBackground(Track track, Handler handler, boolean flag) {
        // The task captures only a weak reference, so a queued update does not keep the handler
        // alive.
        WeakReference handlerRef = new WeakReference<>(handler);
        Aplicacion.instance.getWorkerPool().submit(() -> {
            notifyTrackUpdated(track, flag, handlerRef);
        });
    }

    public static void saveWaypoint(TrackPath path) {
        TrackDatabase.getInstance().deleteSegment(path);
    }

    public static void saveFolderNames(String[] folders) {
        TrackDatabase.getInstance().saveFolders(folders);
    }

    public static void storeTrackInBackground(Track track) {
        Aplicacion.instance.getWorkerPool().submit(() -> {
            updateTrackRecord(track);
        });
    }

    public static void saveWaypointInBackground(TrackPath path) {
        Aplicacion.instance.getWorkerPool().submit(() -> {
            updateRecord(path);
        });
    }

    public static void updateTrackOnly(Track track) {
        TrackDatabase db = TrackDatabase.getInstance();
        // A negative dbId means the track has no stored row yet, so nothing is updated.
        if (track.dbId >= 0L) {
            db.updateSegments(track);
        }
    }

    public static void saveKeyValue(String key, String value) {
        TrackDatabase.getInstance().updateFolder(key, value);
    }

    public static void setTrackStatusInBackground(Track track, int status) {
        Aplicacion.instance.getWorkerPool().submit(() -> {
            setTrackStatus(track, status);
        });
    }

    public static boolean saveTrackWithThumbnail(Track track, boolean flag, boolean withThumbnail) {
        boolean saved = TrackDatabase.getInstance().saveTrackFull(track, flag);
        // The bitmap is fetched only after a successful save, when asked for and when settings
        // allow it. It is recycled at once, so it is never kept.
        if (saved && withThumbnail && !Aplicacion.instance.settings.skipThumbnails) {
            Bitmap bitmap = TileLayerProvider.getInstance().fetchBitmap(track, false, true, true);
            if (bitmap != null) {
                BitmapUtils.recycle(bitmap);
            }
        }

        return saved;
    }

    public static void saveTrackWithThumbnailAsync(Track track, Handler handler, boolean flag, boolean withThumbnail) {
        WeakReference handlerRef = new WeakReference<>(handler);
        Aplicacion.instance.getWorkerPool().submit(() -> {
            notifyTrackSaved(track, flag, withThumbnail, handlerRef);
        });
    }

    public static void saveOrInsertTrack(Track track) {
        TrackDatabase db = TrackDatabase.getInstance();
        // Updates the existing row or inserts a new one. Unlike saveTrackAndGetId, the id returned
        // by the insert is not written back to the track.
        if (track.dbId >= 0L) {
            db.updateTrack(track);
        } else {
            db.saveTrack(track);
        }
    }

    public static void updateTrackList(ArrayList tracks) {
        TrackDatabase.getInstance().updateTracks(tracks);
    }

    public static void saveOrInsertTrackInBackground(Track track) {
        Aplicacion.instance.getWorkerPool().submit(() -> {
            saveOrInsertTrackSync(track);
        });
    }

    public static void updateTrackListInBackground(ArrayList tracks) {
        Aplicacion.instance.getWorkerPool().submit(() -> {
            updateTrackListSync(tracks);
        });
    }

    public static void removeTrackFromDb(Track track) {
        TrackDatabase db = TrackDatabase.getInstance();
        // Only tracks that already have a row (dbId >= 0) reach the database.
        if (track.dbId >= 0L) {
            db.updateTrackRow(track);
        }
    }

    public static void removeTrackInBackground(Track track) {
        Aplicacion.instance.getWorkerPool().submit(() -> {
            removeTrackDirect(track);
        });
    }

    public static Track loadTrack(long id, boolean loadPoints, boolean loadWaypoints, boolean loadExtras) {
        TrackDatabase db = TrackDatabase.getInstance();
        Track track = null;

        try {
            // Stays null if getTrack throws SQLException.
            track = db.getTrack(id, loadPoints, loadWaypoints, loadExtras);
        } catch (SQLException e) {
            // database errors are ignored
        }

        return track;
    }

    public static ArrayList loadAllTracks(boolean loadPoints, boolean loadWaypoints) {
        ArrayList tracks = new ArrayList<>();
        TrackDatabase db = TrackDatabase.getInstance();

        try {
            // If readAllTracks throws, the empty list made above is returned, so callers get an
            // empty list rather than null.
            tracks = db.readAllTracks(tracks, loadPoints, loadWaypoints);
        } catch (SQLException e) {
            // database errors are ignored
        }

        return tracks;
    }

    public static ArrayList loadTracksByIds(long[] ids) {
        ArrayList tracks = new ArrayList<>();
        TrackDatabase db = TrackDatabase.getInstance();

        try {
            // On SQLException the empty list made above is returned.
            tracks = db.getTracksByIds(ids);
        } catch (SQLException e) {
            // database errors are ignored
        }

        return tracks;
    }

    public static String[] getTrackFolderNames() {
        return TrackDatabase.getInstance().getTrackFolders();
    }

    public static DeferredTask buildTrackGroupAsync(String[] folders) {
        // The folder group is built only when the DeferredTask runs, not when this method is
        // called.
        return DeferredTask.fromCallable(() -> buildFolderTrackGroup(folders));
    }

    public static String[] getFolderIdsFromDb() {
        return TrackDatabase.getInstance().getFolderNames();
    }

    public static byte[] loadTrackBlob(long id) {
        return TrackDatabase.getInstance().getTrackBlob(id);
    }

    public static long saveTrackAndGetId(Track track) {
        // The returned id is stored even if it is -1. The bitmap step runs only for a track with
        // points and is skipped when settings turn thumbnails off.
        track.dbId = TrackDatabase.getInstance().saveTrack(track);
        if (!Aplicacion.instance.settings.skipThumbnails && track.getPoints() != null) {
            Bitmap bitmap = TileLayerProvider.getInstance().fetchBitmap(track, false, true, true);
            if (bitmap != null) {
                BitmapUtils.recycle(bitmap);
            }
        }

        return track.dbId;
    }

    public static void saveTrackBlob(long id, byte[] data) {
        TrackDatabase.getInstance().updateTrackBlob(id, data);
    }

    /** Builds a track holding one marker per located track of the given folders. */
    public static Track buildFolderTrackGroup(String[] folders) {
        ArrayList tracks = loadAllTracks(false, false);
        // A TreeSet gives the membership test used for each track below.
        TreeSet folderSet = new TreeSet<>(ArrayUtils.toList(folders));
        Track group = new Track();
        group.setName(Aplicacion.instance.getString(R.string.pref_tracks));
        ArrayList markers = new ArrayList<>();

        for (Track track : (ArrayList<Track>) tracks) {
            // A track whose latitude or longitude is exactly 0.0 counts as unlocated and is
            // skipped; for example, a track starting on the equator is left out.
            if (track.lat != 0.0 && track.lon != 0.0 && folderSet.contains(track.folder)) {
                // Each marker takes the track's date, name and description, and receives track.lon
                // before track.lat.
                Waypoint marker = new GeoPhoto(null, 0, 0, track.lon, track.lat, 0.0F, track.getDate(), 38, track.getName(), track.getDescription());
                marker.markerType = Waypoint.OVERLAY.TRACK2;
                marker.trackId = track.dbId;
                marker.folder = WptFolders.getFolderName(track.folder);
                marker.iconScale = 0.5F;
                // The drawable is decoded again for every marker, so each marker holds its own
                // bitmap.
                marker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.route_96_2), false);
                markers.add(marker);
            }
        }

        group.setWaypoints(markers);
        return group;
    }

    public static void notifyTrackUpdated(Track track, boolean flag, WeakReference handlerRef) {
        Handler handler;
        // The boolean from deleteTrack picks which of two message codes is sent. If the handler
        // has been collected, nothing is sent.
        if (TrackDatabase.getInstance().deleteTrack(track, flag)) {
            handler = (Handler) handlerRef.get();
            if (handler != null) {
                handler.sendEmptyMessage(268431363);
            }
        } else {
            handler = (Handler) handlerRef.get();
            if (handler != null) {
                handler.sendEmptyMessage(268431364);
            }
        }

    }

    public static void updateTrackRecord(Track track) {
        TrackDatabase.getInstance().updateTrackBasics(track);
    }

    public static void updateRecord(TrackPath path) {
        TrackDatabase.getInstance().updateSegmentBasics(path);
    }

    public static void setTrackStatus(Track track, int status) {
        TrackDatabase.getInstance().deleteSegmentsFrom(track, status);
    }

    public static void notifyTrackSaved(Track track, boolean flag, boolean withThumbnail, WeakReference handlerRef) {
        boolean saved = saveTrackWithThumbnail(track, flag, withThumbnail);
        Handler handler = (Handler) handlerRef.get();
        if (handler != null) {
            // No message is sent if the handler was collected before the save finished.
            handler.sendEmptyMessage(saved ? 268431361 : 268431362);
        }

    }

    public static void saveOrInsertTrackSync(Track track) {
        saveOrInsertTrack(track);
    }

    public static void updateTrackListSync(ArrayList tracks) {
        updateTrackList(tracks);
    }
}
