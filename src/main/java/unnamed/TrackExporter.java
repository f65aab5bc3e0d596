/*
 * Handles the end of a track recording and the export of tracks. Finishing a recording either asks
 * about short tracks or goes on to route creation, which opens a creation screen or exports and
 * uploads straight away. Exports run on the application's worker pool, either in one chosen format
 * through exportInFormat or in every format named in the autoExport setting through
 * exportTrackFormats. Each writer reports success as a boolean, and CSV output is always made from
 * a FIT file that fitToCsv converts and then deletes. Results reach the user through toasts, error
 * messages or handler messages.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityRouteCreation;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class TrackExporter {

  /**
   * When the showTrackEnd setting is on, the track id and an export_end flag go to the route
   * creation screen, whose result comes back under requestCode; otherwise the automatic exports
   * and uploads start at once.
   */
  public static void startRouteCreation(final Activity activ, final Track track, final int requestCode) {
    if (Aplicacion.instance.settings.showTrackEnd) {
      Intent intent = new Intent(activ, ActivityRouteCreation.class);
      intent.putExtra("track_id", track.dbId);
      intent.putExtra("export_end", true);
      activ.startActivityForResult(intent, requestCode);
    } else {
      exportTrackAndShare(track);
    }
  }

  /**
   * Returns the track that was written, or null when reloading fails, the writer reports failure,
   * or format is not one of 0 to 7.
   */
  public static Track exportInFormat(Track track, int format, String folder, boolean attachAudio, boolean attachPhotos,
      boolean includeViewsheds, boolean includeOverlays) {
    Track completeTrack;
    if (attachAudio) {
      // reload the complete track from the database
      completeTrack = TrackDbOps.loadTrack(track.dbId, true, true, false);
    } else {
      completeTrack = track;
    }
    boolean exportOK = false;
    // The caller's source path is copied onto a reloaded track so that the writers start from the
    // same path.
    if (completeTrack != null) {
      // set the current file path
      completeTrack.setSourcePath(track.getSourcePath());
      // try to export
      switch (format) {
        case 0:
          exportOK = GpxWriter.saveGpxFile(folder, completeTrack, true, true);
          break;
        // Case 2 passes true and the attachPhotos choice to the KML writer; case 1 passes false
        // and never attaches photos.
        case 2:
          exportOK =
              KmlWriter.exportTrackKml(folder, completeTrack, true, null, attachPhotos, includeViewsheds, includeOverlays);
          break;
        case 1:
          exportOK =
              KmlWriter.exportTrackKml(folder, completeTrack, false, null, false, includeViewsheds, includeOverlays);
          break;
        case 3:
          exportOK = FileExporter.exportPlainFit(folder, completeTrack);
          break;
        case 4:
          exportOK = TcxWriter.writeToFile(folder, completeTrack);
          break;
        case 5:
          exportOK = FileExporter.exportCompressedFit(folder, completeTrack);
          break;
        case 6:
          exportOK = GeoJsonExporter.writeGeoJson(folder, completeTrack);
          break;
        case 7:
          // Because && short-circuits, the CSV conversion runs only after the FIT file has been
          // written successfully.
          exportOK = FileExporter.exportPlainFit(folder, completeTrack) && fitToCsv(completeTrack);
          break;
      }
    }
    if (!exportOK) {
      completeTrack = null;
    }
    return completeTrack;
  }

  /**
   * Export the specified track in each of the formats listed in the settings.
   *
   * @param trackId   track's unique identifier
   */
  public static void exportTrackFormats(final long trackId) {
    // autoExport is one string tested by substring, so a format runs whenever its name appears
    // anywhere in it.
    if (!Aplicacion.instance.settings.autoExport.isEmpty()) {
      // A full reload from the database; if it returns null, no format is exported.
      final Track track = TrackDbOps.loadTrack(trackId, true, true, false);
      if (track == null) {
        return;
      }
      // if the export folder is not usable, write to the app storage and move the file there afterwards
      if (Aplicacion.instance.settings.autoExport.contains("FIT")) {
        String folder = Aplicacion.instance.settings.exportDir;
        // The result of this call decides whether the FIT file is written to the export folder or
        // to the app's temp directory.
        boolean fExportFolder = FileUtils.createFreeFile(new File(folder));

        boolean exportOK = FileExporter.exportPlainFit(!fExportFolder ? Aplicacion.instance.getTempDir().getAbsolutePath() : folder, track);
        if (!fExportFolder && exportOK) {
          File source = new File(track.getSourcePath());
          File dst = new File(Aplicacion.instance.settings.exportDir, source.getName());
          SafFileHelper.renameFile(Aplicacion.instance, source, dst);
        }
      }

      // CSV is converted from a temporary FIT file, which is deleted afterwards
      if (Aplicacion.instance.settings.autoExport.contains("CSV")) {
        String folder = Aplicacion.instance.settings.exportDir;
        boolean fExportFolder = FileUtils.createFreeFile(new File(folder));

        // Same folder choice as for FIT; if the FIT write fails, no CSV is made.
        boolean exportOK = FileExporter.exportPlainFit(!fExportFolder ? Aplicacion.instance.getTempDir().getAbsolutePath() : folder, track);
        if (exportOK) {
          fitToCsv(track);
          // Only the CSV is moved when the folder was unusable.
          if (!fExportFolder) {
            File source = new File(track.getSourcePath());
            File target = new File(Aplicacion.instance.settings.exportDir, source.getName());
            SafFileHelper.renameFile(Aplicacion.instance, source, target);
          }
        }
      }

      // These writers go straight to exportDir with no temp fallback, and their results are
      // ignored.
      if (Aplicacion.instance.settings.autoExport.contains("GeoJson")) {
        GeoJsonExporter.writeGeoJson(Aplicacion.instance.settings.exportDir, track);
      }

      if (Aplicacion.instance.settings.autoExport.contains("TCX")) {
        TcxWriter.writeToFile(Aplicacion.instance.settings.exportDir, track);
      }

      if (Aplicacion.instance.settings.autoExport.contains("GPX")) {
        GpxWriter.saveGpxFile(Aplicacion.instance.settings.exportDir, track, true, true);
      }

      if (Aplicacion.instance.settings.autoExport.contains("KMZ")) {
        KmlWriter.exportTrackKml(Aplicacion.instance.settings.exportDir, track, true, null, true, false, true);
      }

      if (Aplicacion.instance.settings.autoExport.contains("KML")) {
        KmlWriter.exportTrackKml(Aplicacion.instance.settings.exportDir, track, false, null, false, false, false);
      }
    }
  }

  /**
   * Converts the FIT file just written for the track to CSV beside it (track.fit becomes
   * track.csv), deletes the temporary FIT where it was written and records the CSV's path on the
   * track. Returns whether the CSV was written.
   */
  public static boolean fitToCsv(Track track) {
    String path = track.getSourcePath();
    String outputFile = path.substring(0, path.length() - 3) + "csv";
    String[] args = {"-b", path, outputFile};
    // The FIT file is deleted and the track's path switched to the CSV whether or not ok is true.
    boolean ok = new CsvConverter().main(args);
    SafFileHelper.deleteFile(Aplicacion.instance, new File(path));
    track.setSourcePath(outputFile);
    return ok;
  }

  public static void exportTrackAsync(Handler handler, Track track, boolean silent, boolean justPerform) {
    // Only a weak reference is held, so the queued job does not keep the handler alive;
    // exportAndNotify checks for null before sending anything.
    WeakReference weakReference = new WeakReference(handler);
    Aplicacion.instance
        .getWorkerPool()
        .submit(() -> exportAndNotify(track, weakReference, silent, justPerform));
  }

  public static void finishRecording(Activity activity, Track track, Runnable runnable, int requestCode) {
    Aplicacion.instance.showToastResourceOnMain(R.string.error_log_create, Toast.LENGTH_SHORT, 1);
    // short tracks: ask whether to keep or delete them
    if (!(track.totalDistance > 500.0 && track.totalTime > 60 * 1000)) {
      new DialogWrapper.DialogBuilder(activity)
          .setTitle(R.string.too_short)
          .setMessage(R.string.too_short_msg)
          .setTheme(3)
          .setPositiveButton(R.string.keep, (dialog, which) -> {
            onKeepTrack(activity, track, requestCode, dialog, which);
          })
          .setNegativeButton(R.string.delete, (dialog, which) -> {
            // Delete path: the track is updated in the background with the delete flag, a new
            // track is started, and the caller's runnable then runs.
            TrackDbOps.updateTrackInBackground(track, null, true);
            TrackLogger.getInstance().createNewTrack();
            runnable.run();
          })

          .create()

          .show();
    } else {
      startRouteCreation(activity, track, requestCode);
    }
  }

  public static void showExportDialog(MiSherlockFragmentActivity activity, Track track, String idGallery,
      boolean fExportKmlAudio, boolean fExportKmlPhotos, boolean fExportKmlViewsheds, boolean fExportKmlOverlays) {
    // The format and the asTrack choice from the dialog are passed on unchanged, together with the
    // KML options supplied here.
    ExportDialog.show(activity, (format, asTrack) -> {
      onExportOptionsChosen(track, idGallery, fExportKmlAudio, fExportKmlPhotos, fExportKmlViewsheds, fExportKmlOverlays, format, asTrack);
    });
  }

  public static void exportTrackInBackground(Track track, boolean justExport, int format, String idGallery, boolean attachAudio,
      boolean attachPhotos, boolean includeViewsheds, boolean includeOverlays) {
    Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, Toast.LENGTH_SHORT, 4);
    Runnable runnable =
        () -> {
          Track track1;
          // Export works on a separate Track object, rebuilt from the same points with segments
          // accumulated and bounds reset, so the source path that exportInFormat sets does not
          // land on the caller's track.
          if (justExport) {
            track1 = track.copy(false);
            track1.setPoints(track.getPoints());
            track1.accumulateSegments();
            track1.setBounds(null);
          } else {
            track1 = track;
          }
          track1 = exportInFormat(track1, format, idGallery, attachAudio, attachPhotos, includeViewsheds, includeOverlays);
          if (track1 != null) {
            // On success the message shows the path of the written file, which the writer or
            // fitToCsv set on the track.
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.file_create) + ":\n" +
                    track1.getSourcePath(), Toast.LENGTH_LONG,
                1);
          } else {
            Aplicacion.instance.showToastResourceOnMain(R.string.error_file_create, Toast.LENGTH_LONG, 3);
          }
        };
    Aplicacion.instance
        .getWorkerPool()
        .submit(runnable);
  }

  public static void exportTrackById(Track track) {
    exportTrackFormats(track.dbId);
  }

  public static void exportTrackAndShare(Track track) {
    String exportFormats = Aplicacion.instance.settings.autoExport;
    // Exports run on the worker pool, while uploads are dispatched on the calling thread.
    if (exportFormats != null && !exportFormats.isEmpty()) {
      Aplicacion.instance
          .getWorkerPool()
          .submit(() -> exportTrackById(track));
    }
    String uploadTargets = Aplicacion.instance.settings.autoIntegration;
    if (uploadTargets != null && !uploadTargets.isEmpty()) {
      // The setting is split on commas, so a value like "x,y" yields two targets.
      new UploadDispatcher().dispatchUploads(track, Aplicacion.instance.settings.autoIntegration.split(","));
    }
  }

  public static void exportAndNotify(Track track, WeakReference weakReference, boolean silent, boolean justPerform) {
    // Nothing is exported or uploaded unless saving the track with its thumbnail succeeds.
    boolean DBOperation = TrackDbOps.saveTrackWithThumbnail(track, true, true);
    Handler handler = (Handler)weakReference.get();
    if (DBOperation) {
      if (handler != null) {
        handler.sendEmptyMessage(268431361);
      }

      // silent triggers the automatic format exports and justPerform triggers the uploads; both
      // run on the same worker thread after the save.
      if (silent) {
        exportTrackFormats(track.dbId);
      }
      if (justPerform) {
        UploadDispatcher dispatcher = new UploadDispatcher();
        dispatcher.dispatchUploads(track, Aplicacion.instance.settings.autoIntegration.split(","));
      }
    } else if (handler != null) {
      handler.sendEmptyMessage(268431362);
    }
  }


  public static void onKeepTrack(Activity activ, Track track, int requestCode, DialogInterface d1, int which) {
    startRouteCreation(activ, track, requestCode);
  }

  /**
   * The asTrack choice becomes the justExport argument, which decides whether a copy of the track
   * is exported.
   */
  public static void onExportOptionsChosen(Track track, String idGallery, boolean fExportKmlAudio, boolean fExportKmlPhotos, boolean fExportKmlViewshed, boolean fExportKmlOverlays, int format, boolean asTrack) {
    exportTrackInBackground(track, asTrack, format, idGallery, fExportKmlAudio, fExportKmlPhotos, fExportKmlViewshed, fExportKmlOverlays);
  }
}
