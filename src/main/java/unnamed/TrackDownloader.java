package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.IOException;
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
        ArrayList<Track> tracks = TrackImport.loadTrackFromPath(file.getAbsolutePath(), ".kmz", null);
        return tracks == null || tracks.isEmpty() ? null : tracks.get(0);
    }

    /**
     * Loads the picture at url as a bitmap once subscribed. With cached, the file is kept in the
     * temp folder under a name made from the address and read from there next time; circle crops
     * the picture round, invert inverts its colours. A failed download ends in an error.
     */
    public ImageStream downloadImage(String url, boolean circle, boolean cached, boolean invert) {
        return ImageStream.fromCallable(() -> {
            Bitmap b = cached ? fetchBitmap(url, imageFile(url)) : fetchBitmap(url);
            if (b == null) throw new IOException("download failed: " + url);
            if (circle) b = BitmapUtils.circleCrop(b);
            if (invert) b = BitmapUtils.invert(b);
            return b;
        });
    }

    /** Downloads the picture at url on the calling thread; null when that fails. */
    public static Bitmap fetchBitmap(String url) {
        File f = imageFile(url);
        f.delete();
        Bitmap b = fetchBitmap(url, f);
        f.delete();
        return b;
    }

    /** Reads the picture from file, downloading it there first when it is missing. */
    public static Bitmap fetchBitmap(String url, File file) {
        if (!file.exists() && FileDownloader.downloadToFile(url, file.getAbsolutePath(), null) == null) return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private static File imageFile(String url) {
        return new File(Aplicacion.instance.getTempDir(), "img_" + Integer.toHexString(url.hashCode()));
    }
}
