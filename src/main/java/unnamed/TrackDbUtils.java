package unnamed;

import android.util.Log;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.SicamiDeleteWorker;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Upkeep of the track database from the track settings: putting back one of its two backup copies
 * and removing tracks stored more than once. Both run off the main thread.
 */
public final class TrackDbUtils {

    private TrackDbUtils() {
    }

    /**
     * Copies the backup file over the track database. A null path means no backup was picked and
     * nothing is done. The database instance's monitor is held during the copy, so no other
     * database call runs meanwhile; a leftover write-ahead log of the replaced file is removed so
     * it is not applied to the restored copy.
     */
    public static void restoreBackup(String backupPath) {
        if (backupPath == null) return;
        TrackDatabase tdb = TrackDatabase.getInstance();
        boolean ok = false;
        synchronized (tdb) {
            tdb.closeDb();
            try (FileInputStream in = new FileInputStream(backupPath);
                 FileOutputStream out = new FileOutputStream(tdb.dbPath)) {
                byte[] buffer = new byte[131072];
                int n;
                while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
                ok = true;
            } catch (Exception e) {
                Log.e("oruxmaps-->", "error restoring backup");
            }
            new File(tdb.dbPath + "-wal").delete();
            new File(tdb.dbPath + "-shm").delete();
        }
        if (ok) Aplicacion.instance.showMessage(R.string.rest_bkup_ok, Toast.LENGTH_LONG, MessageKind.SUCCESS);
        else Aplicacion.instance.showMessage(R.string.error, Toast.LENGTH_LONG, MessageKind.ERROR);
    }

    /**
     * Tracks with the same name, start time and start point are kept once: the oldest row stays,
     * the others are deleted with their own waypoints. With alsoOnServer the deleted copies are
     * also queued for deletion on the sync server, except a copy that shares its server id with
     * the kept track, so the kept track's server copy stays.
     */
    public static void removeDuplicates(boolean alsoOnServer) {
        TrackDatabase tdb = TrackDatabase.getInstance();
        ArrayList<Track> tracks = tdb.readAllTracks(new ArrayList<Track>(), false, false);
        tracks.sort(Comparator.comparingLong(t -> t.dbId));
        HashMap<String, Track> kept = new HashMap<>();
        ArrayList<Track> copies = new ArrayList<>();
        ArrayList<Track> remoteCopies = new ArrayList<>();
        for (Track t : tracks) {
            String key = t.name + '\n' + t.getDate().getTime() + '\n' + t.lat + '\n' + t.lon;
            Track first = kept.putIfAbsent(key, t);
            if (first != null) {
                copies.add(t);
                if (t.serverId != first.serverId) remoteCopies.add(t);
            }
        }
        boolean ok = copies.isEmpty() || tdb.deleteTrackList(copies, true);
        if (ok && alsoOnServer) SicamiDeleteWorker.deleteInBatches(remoteCopies);
        if (ok) Aplicacion.instance.showMessage(R.string.done, Toast.LENGTH_LONG, MessageKind.SUCCESS);
    }
}
