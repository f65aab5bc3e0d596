package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads a track stored on the app's server (as KMZ, with its waypoints and photos) for the
 * session's user and reads it into a Track.
 */
public class TrackDownloader {
    /** Track download address; tests point it at a local server. */
    public static String DOWNLOAD_URL = "https://multitrack.example/multitracking4/app2/";

    /**
     * Runs on the calling thread. Returns null when the download or the import fails.
     */
    public Track downloadTrack(long serverId) {
        RideSummary session = Aplicacion.instance.getSession();
        HashMap<String, String> params = new HashMap<>();
        params.put("do", "download_track");
        params.put("key", OruxMapsApi.API_KEY);
        params.put("email", session.title);
        params.put("password", session.notes);
        params.put("id", String.valueOf(serverId));
        params.put("wp", "1");
        params.put("photo", "1");
        params.put("lang", Locale.getDefault().getLanguage());
        File dest = new File(Aplicacion.instance.getTempDir(), "Track_" + serverId + "_" + System.currentTimeMillis() + ".kmz");
        File file = FileDownloader.downloadToFile(DOWNLOAD_URL, dest.getAbsolutePath(), params);
        if (file == null) return null;
        ArrayList<Track> tracks = TrackImport.loadTrackFromPath(file.getAbsolutePath(), "kmz", null);
        return tracks == null || tracks.isEmpty() ? null : tracks.get(0);
    }
}
