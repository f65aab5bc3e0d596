package unnamed;

import android.app.Activity;

import com.obdera.oruxmaps.actividades.integracion.ActivityDownloadTracks;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;

/**
 * Writes a track to a file in the export folder and hands the file to another app.
 */
public abstract class GpxExporter {

    /**
     * The export menus list the formats as GPX, KML, KMZ, TCX, FIT, CSV, GeoJson; this gives the
     * TrackExporter.exportInFormat code of each. CSV (code 7) is converted from the plain FIT.
     */
    private static final int[] FORMAT_CODES = {0, 1, 2, 4, 3, 7, 6};
    private static final String[] MIME_TYPES = {"application/gpx+xml", "application/vnd.google-earth.kml+xml",
            "application/vnd.google-earth.kmz", "application/vnd.garmin.tcx+xml", "application/vnd.ant.fit",
            "text/csv", "application/geo+json"};

    /**
     * Exports track, or the stored track trackId when track is null, in the menu format on the
     * worker pool. With open the file is opened in a viewer (KMZ in a globe viewer), otherwise it
     * is offered to share.
     */
    public static void exportTrack(Track track, long trackId, int format, boolean open) {
        Aplicacion.instance.getWorkerPool().execute(() -> {
            Track t = track != null ? track : TrackDbOps.loadTrack(trackId, true, true, false);
            int code = format >= 0 && format < FORMAT_CODES.length ? FORMAT_CODES[format] : -1;
            Track done = t == null || code < 0 ? null
                    : TrackExporter.exportInFormat(t, code, Aplicacion.instance.settings.exportDir, false, true, false, true);
            if (done == null || done.getSourcePath() == null) {
                Aplicacion.instance.showToastResourceOnMain(R.string.error_file_create, Toast.LENGTH_LONG, 3);
                return;
            }
            sendFile(new File(done.getSourcePath()), MIME_TYPES[format], open);
        });
    }

    public static void sendFile(File file, String mimeType, boolean open) {
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", file);
        } catch (Exception ex) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_LONG, 3);
            return;
        }
        Intent intent;
        if (open) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Aplicacion.instance.startActivity(intent);
        } catch (Exception ex) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_LONG, 3);
        }
    }

    /**
     * Opens the server's copy of an uploaded track (its id on the server) in the online tracks
     * screen.
     */
    public static void openOnServer(Activity activity, long serverId) {
        Intent intent = new Intent(activity, ActivityDownloadTracks.class);
        intent.putExtra("idTrack", serverId);
        activity.startActivity(intent);
    }
}
