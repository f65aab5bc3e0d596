package com.obdera.oruxmaps.actividades.integracion;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;

import unnamed.FileExporter;
import unnamed.GpxWriter;
import unnamed.ImageSizeLimits;
import unnamed.KmlWriter;
import unnamed.ProfileUtils;
import unnamed.TcxWriter;
import unnamed.Track;
import unnamed.TrackDbOps;

/**
 * Abstract base class for track upload operations.
 */
public abstract class TrackUploader {

    /**
     * Export formats. KMZ_GPX is the only one that reads photo and size settings.
     */
    public enum TrackFormat { GPX, KML, KMZ, KMZ_GPX, FIT, TCX }

    public final TrackFormat format;

    public TrackUploader(TrackFormat format) {
        this.format = format;
    }

    /**
     * Exports a track in this uploader's format and sends the resulting file.
     * @param trackId The track ID to upload
     * @param async   flag handed on to {@link #sendFile}
     * @return result of {@link #sendFile}, or -1 if the track or its file is missing
     */
    public long upload(long trackId, boolean async) {
        // Load full track data
        Track track = TrackDbOps.loadTrack(trackId, true, true, false);
        // Both missing outcomes return -1: no track here, or no output path after export.
        if (track == null) return -1;

        // Directory only, with a trailing separator. Each writer picks the file name, and the path
        // is read back from track.getFilePath() afterwards.
        String filePath = Aplicacion.instance.getTempDir().getAbsolutePath()
                + File.separator;

        // Generate file in requested format
        switch (format) {
            case GPX:
                GpxWriter.saveGpxFile(filePath, track, false, false);
                break;
            case KML:
                KmlWriter.exportTrackKml(filePath, track, false, null, false, false, false);
                break;
            case KMZ:
                KmlWriter.exportTrackKml(filePath, track, true, null, true, false, false);
                break;
            case KMZ_GPX: {
                SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
                boolean incluirFotos = prefs.getBoolean("up_fotos", false);
                boolean fotosSuperanLimite = false;

                // Photo size is checked only when photos are included and the check is not
                // switched off. If over the limit, a toast is shown and the flag goes to the
                // writer.
                if (incluirFotos && (!Aplicacion.instance.settings.skipPhotoSizeCheck && !ImageSizeLimits.isWithinImageSizeLimit(track))) {
                    fotosSuperanLimite = true;
                    Aplicacion.instance.showToastResourceOnMain(R.string.om_uploaded_fc, 1, 3);
                }

                KmlWriter.writeKml(filePath, track, true, true, null, incluirFotos, fotosSuperanLimite, false, true, false);
                File fKMZ = (track.getSourcePath() == null) ? null : new File(track.getSourcePath());
                // 100 MB
                if (fKMZ != null && fKMZ.length() > 104857600L) {
                    fKMZ.delete();
                    Aplicacion.instance.showToastResourceOnMain(R.string.om_uploaded_track_ko_size, 1, 3);
                    track.setSourcePath(null);
                }
                break;
            }
            case FIT:
            case TCX:
                // FIT and TCX share one case, and the format decides which writer runs.
                if (format == TrackFormat.TCX) {
                    TcxWriter.writeToFile(filePath, track);
                } else {
                    FileExporter.exportPlainFit(filePath, track);
                }
                break;
        }

        // Send the file to the remote service
        String fullPath = track.getSourcePath();
        if (fullPath != null) {
            return sendFile(track, new File(fullPath), async);
        }
        return -1;
    }

    /**
     * Send the generated file to the remote service.
     * Subclasses implement the actual network upload logic.
     */
    public abstract long sendFile(Track track, File uploadFile, boolean async);
}
