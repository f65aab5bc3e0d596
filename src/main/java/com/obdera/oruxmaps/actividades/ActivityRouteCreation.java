/*
 * Edits the properties of a stored track and launches the tools that work on it. The properties
 * are name, description, city, type, difficulty, coefficient, folder, date, line colour and
 * attached media. onCreate builds the controls, then loadTrack reads the track on a worker thread
 * and bindTrack fills the form; readFormIntoTrack copies the form back before a save, or when a
 * processed copy replaces the track. The Ok/Ko buttons, the options menu and the TrackActionsSheet
 * bottom sheet all send their ids through handleOptionId. Long jobs (elevation edits,
 * simplification, router matching, server deletion) run off the UI thread behind a progress dialog
 * and report back through callbacks, onActivityResult or manageHandlerMessage. finishWithResult
 * puts the edited fields on the result intent for the caller.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.ActivityGoogleFit;
import com.obdera.oruxmaps.actividades.integracion.ActivityIbpIndex;
import com.obdera.oruxmaps.actividades.integracion.ActivityMapMyTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityOsm2;
import com.obdera.oruxmaps.actividades.integracion.ActivitySicami;
import com.obdera.oruxmaps.actividades.integracion.ActivityStrava;
import com.obdera.oruxmaps.actividades.integracion.ActivityTrainingstagebuch;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmaps.workers.SicamiDeleteWorker;
import com.obdera.oruxmapsIGN.R;
import com.nortanex.amazingspinner.AmazingSpinner;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import unnamed.AlertBuilder;
import unnamed.TrackLogger;
import unnamed.AttachmentListManager;
import unnamed.ScreenCapture;
import unnamed.BuildFlags;
import unnamed.CancellableTask;
import unnamed.RideSummary;
import unnamed.DateTimePickerDialog;
import unnamed.DeferredTask;
import unnamed.ErrorResponseParser;
import unnamed.DialogFactory;
import unnamed.Disposable;
import unnamed.DisposableContainer;
import unnamed.IconUtil;
import unnamed.DropdownController;
import unnamed.ElevationTools;
import unnamed.GpxExporter;
import unnamed.WaypointIcon;
import unnamed.KeyboardUtils;
import unnamed.ListDialogBuilder;
import unnamed.MapLoader2;
import unnamed.MediaOpener;
import unnamed.MessageDialogFragment;
import unnamed.ModalityData;
import unnamed.ProfileUtils;
import unnamed.Providers;
import unnamed.ResultEmitter;
import unnamed.TrackDbOps;
import unnamed.Router;
import unnamed.RouteLoader;
import unnamed.RoutePlannerActivityFragment;
import unnamed.AndroidSchedulers;
import unnamed.ShareUtils;
import unnamed.StringUtils2;
import unnamed.SubscriptionUtil;
import android.view.ContextThemeWrapper;
import unnamed.TileLayerProvider;
import unnamed.FormatUtils;
import unnamed.Track;
import unnamed.TrackExporter;
import unnamed.TrackRepository;
import unnamed.TrackPath;
import unnamed.OruxMapsApi;
import unnamed.TrackTypes;
import unnamed.UploadDispatcher;
import unnamed.Waypoint;
import unnamed.WptFolders;

public class ActivityRouteCreation extends MiSherlockFragmentActivity {

    /**
     * Handler bound to this activity and used to build uploader; server replies are read in
     * manageHandlerMessage, which chooses its branch from pendingAction.
     */
    private final Handler handler = new ActivityHandler(this);
    private final OruxMapsApi uploader = new OruxMapsApi(handler);
    /**
     * Holds the subscriptions of thumbnail generation and of the elevation and simplify edits;
     * onDestroy disposes the whole container.
     */
    private final DisposableContainer subscriptions = new DisposableContainer();
    private EditText nameEdit;
    private EditText descrEdit;
    private EditText cityEdit;
    /**
     * Dropdown wrappers; trackTypeSpinner and folderSpinner are rebuilt by loadTrackTypes and
     * loadFolderSpinner when the type or folder managers return.
     */
    private DropdownController trackTypeSpinner;
    private DropdownController difficultySpinner;
    private DropdownController coefSpinner;
    private DropdownController folderSpinner;
    /**
     * Track being edited; null until loadTrack delivers it, and replaced when a processed or
     * router-matched copy is bound.
     */
    private Track track;
    /**
     * Router result shown in ActivityDualMap; kept so that the return under request 898 can offer
     * to load it.
     */
    private Track secondTrack;
    private Button timeButton;
    private Button colorButton;
    private Menu optionsMenu;
    private RecyclerView coverflow;
    /**
     * Set whenever the stored track was rewritten from this screen; it forces RESULT_OK in
     * finishWithResult and is sent as "refresh".
     */
    private boolean trackChanged;
    /**
     * From the "export_end" intent extra; when true, finishWithResult starts the automatic export
     * and integrations after finishing.
     */
    private boolean exportEnd;
    /**
     * Set after thumbnail regeneration or when the stats screen returns 444; passed back to the
     * caller as "clean_glide".
     */
    private boolean cleanGlide;
    /**
     * Set when the user agrees to move the waypoints along with the track's new folder; it makes
     * finishAfterSave save the waypoints as well.
     */
    private boolean moveWpts;
    /**
     * Profile preference "add_as_kv", passed to mediaHelper.addItem when a filled form comes back.
     */
    private boolean addAsKv;
    /**
     * Which server request is waiting for a reply; manageHandlerMessage resets it to NONE whatever
     * the reply says.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private AttachmentListManager mediaHelper;
    /**
     * Type names in the sorted order shown by trackTypeSpinner; bindTrack matches the track's type
     * name against this array to find the position.
     */
    private String[] trackTypeNames;

    /**
     * Listener of the DEM box in the altitude dialog. Checking it unchecks the external source
     * box, so the two sources exclude each other. Unchecking it while the other two boxes are off
     * checks the filter box instead: DEM on→off with external and filter off leaves filter on.
     */
    private static void onFirstCheckChanged(CheckBox extBtn, CheckBox cb, CompoundButton compoundButton, boolean checked) {
        if (checked) {
            extBtn.setChecked(false);
        } else {
            if (!cb.isChecked() && !extBtn.isChecked())
                cb.setChecked(true);
        }

    }

    /**
     * Mirror of onFirstCheckChanged for the external source box: checking it clears DEM, and
     * unchecking it with DEM and filter both off checks the filter box.
     */
    private static void onSecondCheckChanged(CheckBox extBtn, CheckBox cb, CompoundButton compoundButton, boolean checked) {
        if (checked) {
            extBtn.setChecked(false);
        } else {
            if (!cb.isChecked() && !extBtn.isChecked())
                cb.setChecked(true);
        }
    }

    /**
     * Progress-dialog cancel callback of routeBrouter; once the loader is cancelled,
     * onBrouterMatched returns without any message.
     */
    private static void cancelRouting(RouteLoader loader, DialogInterface d) {
        loader.cancel();
    }

    /**
     * Progress-dialog cancel callback of the altitude edit started in matchBrouter; it disposes
     * that pending edit.
     */
    private static void cancelBrouterMatch(Disposable d, DialogInterface dialog) {
        d.dispose();
    }

    /**
     * Error consumer of generateThumbs: thumbnail failures are dropped without any message.
     */
    private static void ignoreError(Throwable e) {
    }

    /**
     * Completion callback of generateThumbs; there is nothing to do on completion.
     */
    private static void noop() {
    }

    /**
     * Sort key for loadTrackTypes, which orders the types by name.
     */
    private static String typeName(TrackTypes.Entry e) {
        return e.name;
    }

    /**
     * Static accessor used by the nested sheet and the anonymous listeners to read the activity's
     * current track.
     */
    private static Track getTrack(ActivityRouteCreation act) {
        return act.track;
    }

    /**
     * Worker-side body of buildEditOperation. It reloads the track from the database and applies,
     * in this order, simplification, DEM fill, external elevation fetch and smoothing. The
     * altitude dialog passes simplify false, and the simplify dialog passes only simplify.
     * onResult gets the edited track on success, or an error when nothing changed or the track
     * could not be loaded.
     */
    private static void processTrack(Track tk, boolean simplify, int simplifyTolerance, boolean fill, boolean fetch, boolean smooth, int smoothFactor, boolean simplifyTk, ResultEmitter onResult) {
        // Stays false when the database returns null, which routes to onError below.
        boolean modified = false;
        Track tModif = TrackDbOps.loadTrack(tk.dbId, true, true, false);
        if (tModif != null) {
            if (simplify) {
                tModif = ElevationTools.simplifyTracks(tModif, simplifyTolerance);
                modified = true;
            }
            if (fill) {
                if (ElevationTools.hasValidElevation(tModif)) {
                    // Fill and fetch set modified from their own return value, so with both
                    // selected the fetch result decides; simplify and smooth always set it to
                    // true.
                    modified = ElevationTools.fillElevationFromDem(tModif, true, true);
                } else {
                    // When hasValidElevation rejects the track, the fill is skipped and err_dem is
                    // toasted on the main thread; modified keeps its earlier value.
                    Aplicacion.instance.showToastResourceOnMain(R.string.err_dem, 1, 3);
                }
            }
            if (fetch) {
                modified = ElevationTools.fetchElevations(tModif, true, true);
            }
            if (smooth) {
                ElevationTools.smoothElevations(tModif, smoothFactor);
                modified = true;
            }
        }
        if (modified) {

            // A cancel from the progress dialog skips the database writes, but onSuccess below
            // still receives the edited track.
            if (!onResult.isCancelled()) {
                // The edited copy loses its server, Strava and user ids (set to -1 or null) before
                // either write.
                tModif.serverId = -1L;
                tModif.stravaId = -1L;
                tModif.userId = -1L;
                tModif.user = null;
                tModif.accumulateSegments();
                // simplifyTk is the dialog's checkBox1 state; only when it is set is the existing
                // row updated before saveTrackAndGetId stores the edited track.
                if (simplifyTk && !onResult.isCancelled()) {
                    TrackDbOps.updateTrack(tModif, true);
                }
                if (!onResult.isCancelled()) {
                    TrackDbOps.saveTrackAndGetId(tModif);
                }
            }
            onResult.onSuccess(tModif);
        } else {
            // Also reached when tModif is null; onTrackUpdated then shows track_update_ko.
            onResult.onError(new RuntimeException("bad!"));
        }
    }

    /**
     * Called from the colour picker listener; it recolours the button and every segment.
     */
    private static void setSegmentColor(ActivityRouteCreation act, View v, int selectedColor) {
        act.applySegmentColor(v, selectedColor);
    }

    /**
     * Entry point from TrackActionsSheet: the tag is the clicked view id, which is handled exactly
     * like a menu id.
     */
    private static void dispatchOption(ActivityRouteCreation act, int vId) {
        act.handleOptionId(vId);
    }

    /**
     * Entry point from the load task once a non-null track has been read.
     */
    private static void onTrackLoaded(ActivityRouteCreation act, Track track2) {
        act.bindTrack(track2);
    }

    /**
     * Progress-dialog cancel callback of the simplify run.
     */
    private static void cancelTrackEdit(Disposable edition, DialogInterface d) {
        edition.dispose();
    }

    /**
     * Progress-dialog cancel callback of loadTrack; it marks the task cancelled so that deliver
     * ignores the result.
     */
    private static void cancelRun(CancellableTask tl, DialogInterface dialog) {
        tl.cancel();
    }

    /**
     * Single dispatcher for the Ok/Ko buttons, the options menu and the bottom sheet. Ids 0 and 1
     * come from onClickOk and onClickKo; all other values are menu or sheet view ids, and an id
     * not listed here does nothing.
     */
    private void handleOptionId(int v1) {
        if (v1 == 0) {
            onOkOrCancel("ok");
        } else if (v1 == 1) {
            this.onOkOrCancel("cancel");
        } else if (v1 == R.id.bt_edit) {
            this.onClickEdit(null);
        } else if (v1 == R.id.bt_stats) {
            this.openStats();
        } else if (v1 == R.id.bt_segments) {
            this.openSegments();
        } else if (v1 == R.id.bt_wpts) {
            this.openWaypoints();
        } else if (v1 == R.id.ButtonGE) {
            // Hands the in-memory track object, with id -1L and the fixed mode 2, to GpxExporter;
            // the form is not read into the track first.
            GpxExporter.exportTrack(track, -1L, 2, true);
        } else if (v1 == R.id.bt_share) {
            // Lite builds get a toast instead of the export list.
            if (BuildFlags.isLite) {
                this.safeToast(R.string.only_donate2, 4);
            } else {
                this.showActionDialog(21);
            }
        } else if (v1 == R.id.bt_upload_to) {
            this.showActionDialog(20);
        } else if (v1 == R.id.bt_delete) {
            // Deletion is refused while recording when this track is the one TrackLogger is
            // writing.
            if (!aplicacion.settings.recording || TrackLogger.getInstance().getCurrentTrack().dbId != track.dbId) {
                this.showActionDialog(6);
            } else {
                aplicacion.showToastResourceOnMain(R.string.current_not, 1, 2);
            }
        } else if (v1 == R.id.bt_3d) {
            this.open3D();
        } else if (v1 == R.id.bt_sync) {
            this.generateThumbs();
        } else if (v1 == R.id.bt_upload_ibp) {
            this.onClickIbpStats(null);
        } else if (v1 == R.id.bt_ibp_data) {
            this.showIbpInfo();
        } else if (v1 == R.id.bt_ibpstats) {
            this.onClickIbpStats(null);
        } else if (v1 == R.id.bt_alts) {
            this.showActionDialog(18);
        } else if (v1 == R.id.bt_brouter) {
            this.onClickMatchBrouter(null);
        } else if (v1 == R.id.bt_simply) {
            this.onClickSimplify(null);
        } else if (v1 == R.id.bt_delete_om) {
            this.confirmDeleteTrack();
        } else if (v1 == R.id.bt_details_om) {
            this.openTrackDetails();
        } else if (v1 == R.id.bt_shw_end) {
            // Both marker toggles flip the setting, persist it under the profile's preference key
            // and update the check mark of the menu captured in onCreateOptionsMenu.
            aplicacion.settings.showTrackEnd = !aplicacion.settings.showTrackEnd;
            ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean("show_track_d", aplicacion.settings.showTrackEnd).apply();
            optionsMenu.findItem(R.id.bt_shw_end).setChecked(aplicacion.settings.showTrackEnd);
        } else if (v1 == R.id.bt_shw_ini) {
            aplicacion.settings.showTrackStart = !aplicacion.settings.showTrackStart;
            ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean("track_pidedatos", aplicacion.settings.showTrackStart).apply();
            optionsMenu.findItem(R.id.bt_shw_ini).setChecked(aplicacion.settings.showTrackStart);
        } else if (v1 == R.id.bt_scalator) {
            this.openEscalator();
        }
    }

    /**
     * Dialog for the simplification tolerance; setCancelable(false) leaves only its two buttons.
     * Cancel hides the keyboard, while confirm hides it only after a valid tolerance.
     */
    private void showSimplifyDialog() {
        View layout = View.inflate(this, R.layout.simplify, null);
        EditText edit = layout.findViewById(R.id.editText);
        new DialogFactory.Builder(this).setCustomView(layout).setConfirmButtonRes(R.string.aceptar, (d, vId) -> onSimplifyConfirmed(edit, layout, d, vId)).setCancelButtonRes(R.string.cancel, (d, vId) -> onSimplifyCancelled(edit, d, vId)).setCancelable(false).create().show();
    }

    /**
     * Fills every form control from loaded and makes it the current track. It is called on first
     * load, after an elevation or simplify edit, and after a router track is added. initViews and
     * mediaHelper must already exist.
     */
    private void bindTrack(Track loaded) {
        track = loaded;
        nameEdit.setText(loaded.getName());
        descrEdit.setText(track.getDescription());
        String city = track.city;
        if (city != null) {
            cityEdit.setText(city);
        }
        // Folder ids and names are parallel arrays, so the index of the id is the spinner
        // position; an unknown folder leaves the selection unchanged.
        String[] folderIds = WptFolders.getFolderIds();
        for (int i = 0; i < folderIds.length; i++) {
            if (folderIds[i].equals(track.folder)) {
                folderSpinner.setSelection(i);
                break;
            }
        }
        // Types are matched by name because trackTypeNames is sorted, so positions do not follow
        // type ids.
        String typeName = TrackTypes.getNameById(track.typeId);
        for (int i = 0; i < trackTypeNames.length; i++) {
            if (trackTypeNames[i].equals(typeName)) {
                trackTypeSpinner.setSelection(i);
                break;
            }
        }
        // difficulty is stored as the spinner index, since readFormIntoTrack writes
        // getSelectedIndex.
        difficultySpinner.setSelection(track.difficulty);
        // the integer part of the stored coefficient holds the selected position
        coefSpinner.setSelection((int) track.sessionValue / 100);
        loadCoverflow(coverflow);
        timeButton.setText(DateFormat.getDateTimeInstance().format(track.getDate()));
        // The colour row shows the first segment's colour; a track without segments hides the
        // whole row.
        if (!track.getSegments().isEmpty()) {
            colorButton.setBackgroundTintList(null);
            colorButton.setBackgroundColor(track.getSegments().get(0).lineColor);
        } else {
            ((View) colorButton.getParent()).setVisibility(View.GONE);
        }
        // optionsMenu is still null when the track arrives before the menu is created;
        // onCreateOptionsMenu then applies the same visibility.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.bt_wpts).setVisible(!track.getWaypoints().isEmpty());
        }
        mediaHelper.setItems(track.getOverlays());
    }

    /**
     * Stores both tracks as application extras for ActivityDualMap; on return under 898,
     * onActivityResult offers to load secondTrack.
     */
    private void openDualMap(Track track2) {
        secondTrack = track2;
        aplicacion.putExtra("trck2", track2);
        aplicacion.putExtra("trck1", track);
        Intent i2 = new Intent(this, ActivityDualMap.class);
        i2.putExtra("dual", true);
        startActivityForResult(i2, 898);
    }

    private void requestTrackLoad(Track track2) {
        askLoadTrack(track2);
    }

    /**
     * Callback of routeBrouter. A cancelled loader returns silently, and a null track shows
     * err_match plus the router's error text if there is one. Otherwise a dialog compares the
     * merged and routed distances: yes opens the dual map, no goes straight to askLoadTrack.
     */
    private void onBrouterMatched(RouteLoader rl, Track track2, String errStr) {
        dismissProgressDialog();
        if (rl.isCancelled()) {
            return;
        }
        if (track2 == null) {
            this.safeToast(R.string.err_match, 3);
            if (errStr != null) {
                this.safeToast(errStr, 3);
            }
            return;
        }

        this.safeToast(R.string.brouter_match, 4);
        // The dialog fragment is shown only while the activity is not finishing.
        if (!isFinishing()) {
            String msg = this.getString(R.string.load_tk2, FormatUtils.formatDistance(rl.getMergedDistance()), FormatUtils.formatDistance(rl.getRoutedDistance()));
            MessageDialogFragment msgD = MessageDialogFragment.newInstanceWithButtons(this.getString(R.string.options), msg, true, R.string.yes, R.string.no);
            msgD.setAcceptListener(() -> openDualMap(track2));
            msgD.setCancelListener(() -> requestTrackLoad(track2));
            msgD.showDialog(getSupportFragmentManager(), "creator", true);
        }
    }

    /**
     * Confirm handler of the router dialog. The tolerance field is divided by 100, so "50" gives
     * 0.5, and empty or non-numeric text keeps the default 0.5. The vehicle index selects from
     * brouterValues, so the displayed array and the value array must keep the same order. Modality
     * is null in the one-stage layout.
     */
    private void onMatchBrouterConfirmed(View layout2, String[] brouterValues, DropdownController vehicleSpinner, DropdownController modalitySpinner, String[] modalityValues, DialogInterface d, int vId) {
        double tolMeters = 0.5;
        try {
            EditText etTol = layout2.findViewById(R.id.et_tol);
            tolMeters = Double.parseDouble(etTol.getText().toString()) / 100.0;
        } catch (Exception ignore) {
        }
        routeBrouter(
                brouterValues[vehicleSpinner.getSelectedIndex()],
                modalitySpinner == null ? null : modalityValues[modalitySpinner.getSelectedIndex()],
                tolMeters
        );
    }


    /**
     * Handler of the export list. Positions 0 to 6 are passed unchanged as the export mode
     * together with the database id. Position 7 opens the stats capture screen with the track as
     * an application extra, and 8 opens the track on the server by serverId. Any other position
     * does nothing.
     */
    private void onExportChosen(DialogInterface d, int index) {

        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                GpxExporter.exportTrack(null, track.dbId, index, false);
                break;
            case 7:
                Intent i3 = new Intent(this, ActivityCaptureStats.class);
                aplicacion.putExtra("tk_stats", track);
                startActivity(i3);
                break;
            case 8:
                GpxExporter.openOnServer(this, track.serverId);
                break;
        }

    }

    /**
     * Handler of the upload list. Each target opens its own activity; all of them receive
     * "track_id" and start under request 666, whose result may set stravaId or serverId. Position
     * 0 needs a valid session and otherwise only shows a toast. Positions 2 and 4 share
     * ActivityTrainingstagebuch and are told apart by the "velohero" extra.
     */
    private void onUploadChosen(DialogInterface d, int i) {

        Intent i2 = null;
        switch (i) {
            case 0:
                if (aplicacion.getSession().isValid()) {
                    i2 = new Intent(this, ActivitySicami.class);
                    i2.putExtra("diff", difficultySpinner.getSelectedIndex());
                } else {
                    this.safeToast(R.string.om_error_login_sicami, 3);
                }
                break;
            case 1:
                // Subir a MapMyTracks
                i2 = new Intent(this, ActivityMapMyTracks.class);
                break;
            case 2:
                // Subir a Trainingstagebuch
                i2 = new Intent(this, ActivityTrainingstagebuch.class);
                break;
            case 3:
                // Subir a OSM
                i2 = new Intent(this, ActivityOsm2.class);
                i2.putExtra("descr", track.getDescription());
                break;
            case 4:
                // Subir a VeloHero
                i2 = new Intent(this, ActivityTrainingstagebuch.class);
                i2.putExtra("velohero", true);
                break;
            case 5:
                // Subir a Strava
                i2 = new Intent(this, ActivityStrava.class);
                i2.putExtra("title", track.getName());
                i2.putExtra("descr", track.getDescription());
                break;
            case 6:
                // Subir a GoogleFit
                i2 = new Intent(this, ActivityGoogleFit.class);
                i2.putExtra("title", track.getName());
                i2.putExtra("descr", track.getDescription());
                break;
        }
        if (i2 != null) {
            i2.putExtra("track_id", track.dbId);
            startActivityForResult(i2, 666);
        }
    }

    private void deleteWaypoints() {
        this.confirmDeleteSicami(true);
    }

    private void keepWaypoints() {
        this.confirmDeleteSicami(false);
    }

    /**
     * Step after the delete confirmation. With waypoints, the user chooses through dialog 16
     * whether they are deleted too; without waypoints, the delete continues as if the user had
     * chosen to delete them.
     */
    private void confirmDelete(AlertBuilder dialog) {
        (dialog).dismiss();
        if (!track.getWaypoints().isEmpty()) {
            this.showActionDialog(16);
        } else {
            this.confirmDeleteSicami(true);
        }
    }

    /**
     * Subscriber callbacks of the altitude edit; both end in onTrackUpdated, with a failure
     * passing null.
     */
    private void onTrackUpdatedOk(boolean maintainName, Track track2) {
        onTrackUpdated(track2, maintainName);
    }

    /**
     * Any error, including processTrack's "nothing modified" case, reports track_update_ko.
     */
    private void onTrackUpdateFailed(boolean maintainName, Throwable throwable) {
        onTrackUpdated(null, maintainName);
    }

    /**
     * Confirm handler of the altitude dialog (type 18). The three boxes map to DEM fill, external
     * fetch and smoothing with the spinner's factor. checkBox1 decides both the database update in
     * processTrack and whether onTrackUpdated keeps the name unsanitized. The edit runs on
     * Providers.getView() and reports on the main scheduler.
     */
    private void matchBrouter(View layout, CheckBox cbB, CheckBox cbF, CheckBox cbA, DialogInterface d, int vId) {
        CheckBox cbSegs = layout.findViewById(R.id.checkBox1);
        Spinner spSmooth = layout.findViewById(R.id.sp_filter);
        boolean subB = cbB.isChecked();
        boolean subF = cbF.isChecked();
        boolean subA = cbA.isChecked();
        boolean subfSegs = cbSegs.isChecked();
        // The filter spinner's items are numeric text; the selected item is parsed as the
        // smoothing factor.
        int filter = Integer.parseInt(spSmooth.getSelectedItem().toString());
        Disposable edition = this.buildEditOperation(track, subB, subF, subA, filter, subfSegs, false, 0)
                .subscribeOn(Providers.getView())
                .observeOn(AndroidSchedulers.getMainScheduler())
                .subscribe(
                        (tk) -> onTrackUpdatedOk(subfSegs, (Track) tk),
                        (e) -> onTrackUpdateFailed(subfSegs, (Throwable) e)
                );
        // Passed to subscriptions.canSplit; the container is disposed in onDestroy, and the
        // progress dialog's cancel disposes the edit directly.
        this.subscriptions.canSplit(edition);
        displayProgressDialog(getString(R.string.proceso_largo), (dlg) -> cancelBrouterMatch(edition, dlg), false);
    }


    /**
     * Opens the chosen form for filling; vId is the list position, and the result returns under
     * request 989, where the filled form is attached as media.
     */
    private void onFormSelected(ArrayList<WaypointIcon> forms, DialogInterface dialog, int vId) {
        Intent i3 = new Intent(this, ActivityForm.class);
        WaypointIcon iconStyle = forms.get(vId);
        i3.putExtra("form", iconStyle.getRemoteUrl());
        i3.putExtra("test", false);
        i3.putExtra("title", iconStyle.name);
        startActivityForResult(i3, 989);

    }

    /**
     * Runs on the worker pool after finishing, when auto export is configured.
     */
    private void sendTrackToServer() {
        TrackExporter.exportTrackFormats(track.dbId);
    }

    /**
     * Success callback of generateThumbs: it shows a toast only while the activity is neither
     * destroyed nor finishing, and does not use the bitmap.
     */
    private void onStravaAuthorized(Bitmap bitmap) {
        if (!this.destroyed && !this.isFinishing())
            aplicacion.showToastResourceOnMain(R.string.ok_auth_strava, 0, 1);
    }

    /**
     * Accepted move: finishAfterSave will also save the waypoints under the track's new folder.
     */
    private void moveTrackFolder(String[] folderIds, int index) {
        // Actualizar Waypoints
        moveWpts = true;
        track.setFolder(folderIds[index]);
    }

    /**
     * Spinner listener. It ignores a negative index, a missing track and the current folder. Only
     * a track with waypoints triggers the question. Without waypoints, or when the question is
     * declined, the new folder still reaches the track through readFormIntoTrack on save, but the
     * waypoints are not saved.
     */
    private void onFolderSelected(String[] folderIds, int index) {
        if (index < 0 || track == null || folderIds[index].equals(track.folder)) {
            return;
        }
        if (!track.getWaypoints().isEmpty()) {
            MessageDialogFragment msgD = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.move_wpts, true);
            msgD.setAcceptListener(() -> moveTrackFolder(folderIds, index));
            msgD.showDialog(getSupportFragmentManager(), "creator", true);
        }
    }

    /**
     * A click on the navigation icon opens the action sheet; its buttons call back through
     * dispatchOption.
     */
    private void showOptionsSheet(View view) {
        TrackActionsSheet sheet = new TrackActionsSheet();
        sheet.show(getSupportFragmentManager(), "tag");
    }

    /**
     * A click on a strip thumbnail opens that media item; position is the adapter's binding
     * position in cover.
     */
    private void openImage(ArrayList<MediaOpener> cover, View v, int position) {
        MediaOpener media = cover.get(position);
        if (media != null) {
            media.openAsync(null, this);

        }
    }

    /**
     * Accepted router result: it takes the current form values, gets the "_br" suffix, is saved
     * asynchronously with a thumbnail and then replaces the edited track. For example, the form
     * name "Ride" becomes "Ride_br".
     */
    private void addBrouterTrack(Track track2) {
        readFormIntoTrack(track2);
        track2.setName(track2.getName() + "_br");
        TrackDbOps.saveTrackWithThumbnailAsync(track2, null, true, true);
        trackChanged = true;
        bindTrack(track2);
    }

    private void openStats() {
        Intent i = new Intent(this, ActivityStats.class);
        i.putExtra("track", track.dbId);
        this.startActivityForResult(i, 444);
    }

    /**
     * Ok copies the form and the media list into the track and saves on the worker pool through
     * finishAfterSave, behind a progress dialog that has no cancel callback. Ko finishes with
     * RESULT_CANCELED, which finishWithResult turns into RESULT_OK if the track was already
     * changed. Without a loaded track, both just finish.
     */
    private void onOkOrCancel(String command) {
        if (track == null) {
            this.finish();
            return;
        }

        if (command.equals("ok")) {
            readFormIntoTrack(track);
            track.setOverlays(mediaHelper.getItems());
            displayProgressDialog(getString(R.string.proceso_largo), null, false);
            aplicacion.getWorkerPool().submit(() -> finishAfterSave());
        } else {
            this.finishWithResult(RESULT_CANCELED);
        }
    }

    /**
     * Routes a copy(false) of the track with the chosen router, the modality (null in one-stage
     * mode) and the tolerance; the progress dialog's cancel stops the loader, and onBrouterMatched
     * receives the outcome.
     */
    public void routeBrouter(String router, String modalidad, double tol) {

        RouteLoader routeLoader = new RouteLoader();
        Router.RouteCallback listenerF = (rtes, err) -> onBrouterMatched(routeLoader, rtes, err);
        displayProgressDialog(getString(R.string.proceso_largo), (d) -> cancelRouting(routeLoader, d), false);
        routeLoader.startRouting(track.copy(false), listenerF, tol, modalidad, router);

    }

    /**
     * Reads the track on the worker pool and delivers it on the UI thread. deliver drops the
     * result if the progress dialog was cancelled or the activity is going away. A null track
     * closes the screen; otherwise bindTrack fills the form. Used at start and after the segment
     * editor returns.
     */
    private void loadTrack(long trackId) {

        CancellableTask tl = new CancellableTask() {
            private void deliver(Track localTrack2) {
                if (this.cancelled) {
                    return;
                }
                if (destroyed || isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                if (localTrack2 == null) {
                    ActivityRouteCreation.this.finish();
                    return;
                }
                onTrackLoaded(ActivityRouteCreation.this, localTrack2);
            }

            @Override
            public void run() {
                final Track readTrack2 = TrackDbOps.loadTrack(trackId, true, true, false);
                runOnUiThread(() -> deliver(readTrack2));
            }
        };
        displayProgressDialog(getString(R.string.proceso_largo), (dlg) -> cancelRun(tl, dlg), false);
        aplicacion.getWorkerPool().execute(tl);

    }

    /**
     * Applies one colour to the button background and to every segment's lineColor; the colour is
     * stored only when the track is saved on Ok.
     */
    private void applySegmentColor(View buttonView, int selectedColor) {
        buttonView.setBackgroundColor(selectedColor);
        for (TrackPath segment : track.getSegments()) {
            segment.lineColor = selectedColor;
        }

    }

    /**
     * The 3D view needs has3d together with either a gold subscription or a debug build; otherwise
     * an explanatory dialog is shown.
     */
    private void open3D() {
        if (!BuildFlags.has3d || !SubscriptionUtil.hasGoldSubscription() && !BuildFlags.isDebug) {
            MessageDialogFragment.newInstance(this.getString(R.string.tresde_view23), this.getString(R.string.tresde_view23_sum), false).showDialog(getSupportFragmentManager(), "info", true);
            return;
        }
        Intent i3 = new Intent(this, Activity3DMapbox.class);
        i3.putExtra("tkid", track.dbId);
        startActivity(i3);
    }

    /**
     * Server deletion is offered only for tracks with a positive serverId; yes continues in
     * deleteOnServer.
     */
    private void confirmDeleteTrack() {
        if (track.serverId > 0L) {
            new AlertBuilder(this, 3).setTitle(this.getString(R.string.are_you_sure)).setMessage(this.getString(R.string.warn_tk)).setCancelableOption(true).setNegativeButton(this.getString(R.string.no), AlertBuilder::dismiss).setPositiveButton(this.getString(R.string.yes), (dialog) -> deleteOnServer(dialog)).show();
        }
    }


    /**
     * Shows one of the numbered dialogs: 21 export list, 20 upload list, 24 simplify, 16 waypoint
     * deletion choice, 6 delete confirmation, 18 altitude tools, 28 form picker. Any other type
     * shows nothing.
     */
    private void showActionDialog(int type, String... args) {
        if (type == 21) {
            // The export list depends on serverId: a track with serverId > -1 gets
            // entries_list_export_tracks2.
            new ListDialogBuilder().showArrayResource(this, (d, which) -> onExportChosen(d, which), track.serverId > -1 ? R.array.entries_list_export_tracks2 : R.array.entries_list_export_tracks1, this.getString(R.string.options));
        } else if (type == 20) {
            new ListDialogBuilder().showArrayResource(this, (d, i) -> onUploadChosen(d, i), R.array.entries_list_track_upload, this.getString(R.string.options));
        } else if (type == 24) {
            showSimplifyDialog();
        } else if (type == 16) {
            final MessageDialogFragment msgD = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.confirma_borrado_wpts, true);
            msgD.setAcceptListener(this::deleteWaypoints);
            msgD.setCancelListener(this::keepWaypoints);
            msgD.showDialog(getSupportFragmentManager(), "creator", true);
        } else if (type == 6) {
            new AlertBuilder(this, 3).setTitle(this.getString(R.string.delete)).setMessage(this.getString(R.string.confirma_borrado)).setCancelableOption(true).setNegativeButton(this.getString(R.string.no), AlertBuilder::dismiss).setPositiveButton(this.getString(R.string.yes), (dialog) -> confirmDelete(dialog)).show();
        } else if (type == 18) {
            View layout = View.inflate(this, R.layout.dialog_altitude2, null);
            CheckBox cbDem = layout.findViewById(R.id.rb_dem);
            CheckBox cbExt = layout.findViewById(R.id.rb_alternative);
            // A build flag can hide the external source box; then only DEM and filter are offered.
            if (BuildFlags.hideAltSource) {
                cbExt.setVisibility(View.GONE);
            }
            CheckBox cbAlt = layout.findViewById(R.id.rb_filter);
            cbDem.setOnCheckedChangeListener((compoundButton, b) -> onFirstCheckChanged(cbExt, cbAlt, compoundButton, b));
            cbExt.setOnCheckedChangeListener((compoundButton, b) -> onSecondCheckChanged(cbDem, cbAlt, compoundButton, b));
            new DialogFactory.Builder(this).setCustomView(layout).setConfirmButtonRes(R.string.aceptar, (d, vId) -> matchBrouter(layout, cbDem, cbExt, cbAlt, d, vId)).setCancelButtonRes(R.string.cancel, null).create().show();
        } else if (type == 28) {
            // Forms are listed by name; an empty list only shows the no_forms toast.
            ArrayList<WaypointIcon> forms = FormManager.getFormsAsWptType();
            if (forms.isEmpty()) {
                this.safeToast(R.string.no_forms, 3);
            } else {
                final String[] formsName = new String[forms.size()];
                for (int i = 0; i < formsName.length; i++) {
                    formsName[i] = forms.get(i).name;
                }
                new ListDialogBuilder().showItems(this, (d, vId) -> onFormSelected(forms, d, vId), formsName, this.getString(R.string.sel_form));
            }
        }

    }

    /**
     * Builds the result on the launching intent with every edited field and then finishes.
     * RESULT_OK replaces the requested code whenever trackChanged is set. With no track loaded,
     * nothing is returned and the activity is not finished here.
     */
    private void finishWithResult(int result) {

        if (track == null) {
            return;
        }

        Intent intent = getIntent();
        intent.putExtra("tk_id", track.dbId);
        intent.putExtra("nombre", track.getName());
        intent.putExtra("descripcion", track.getDescription());
        intent.putExtra("ciudad", track.city);
        intent.putExtra("idServer", track.serverId);
        intent.putExtra("user", track.user);
        intent.putExtra("userid", track.userId);
        intent.putExtra("tipo", track.typeId);
        intent.putExtra("dificultad", track.difficulty);
        intent.putExtra("folder", track.folder);
        intent.putExtra("inicio", track.getDate().getTime());
        // ibpdata is added only when modality data exists.
        if (track.getModalityData() != null) intent.putExtra("ibpdata", track.getModalityData());
        intent.putExtra("refresh", this.trackChanged);
        intent.putExtra("tk_stv", track.stravaId);
        intent.putExtra("clean_glide", cleanGlide);
        setResult(trackChanged ? RESULT_OK : result, intent);

        finish();
        // The auto actions run after finish(), and only when the caller passed "export_end". A
        // non-empty autoExport starts sendTrackToServer on the worker pool. autoIntegration is a
        // comma-separated list, so "a,b" dispatches to two targets.
        if (this.exportEnd) {
            if (!aplicacion.settings.autoExport.isEmpty()) {
                aplicacion.getWorkerPool().submit(() -> this.sendTrackToServer());
            }
            if (!aplicacion.settings.autoIntegration.isEmpty()) {
                UploadDispatcher ud = new UploadDispatcher();
                ud.dispatchUploads(track, aplicacion.settings.autoIntegration.split(","));
            }

        }
    }

    /**
     * Last step of local deletion. A track with serverId > -1 asks whether to delete it on the
     * server too: no keeps the server copy, yes also queues SicamiDeleteWorker. removeFromSql
     * carries the earlier waypoint choice.
     */
    private void confirmDeleteSicami(boolean removeFromSql) {
        if (track.serverId > -1) {
            new AlertBuilder(this, 3).setTitle(this.getString(R.string.delete)).setMessage(this.getString(R.string.confirm_del_sicami, this.getString(R.string.confirm_del_sicami0))).setCancelableOption(true).setNegativeButton(this.getString(R.string.no), (d) -> this.onDeleteConfirmed(removeFromSql, d)).setPositiveButton(this.getString(R.string.yes), (dl) -> this.onDeleteWithSicami(removeFromSql, dl)).show();
        } else {
            this.deleteTrackLocally(removeFromSql, false);
        }
    }

    /**
     * Copies the form into trk. It is used before saving and when a processed or router track is
     * bound, so unsaved form edits carry over to the new track.
     */
    private void readFormIntoTrack(Track trk) {
        trk.setName(nameEdit.getText().toString());
        trk.setDescription(descrEdit.getText().toString());
        trk.city = cityEdit.getText().toString();
        trk.difficulty = difficultySpinner.getSelectedIndex();
        // Folder and type are mapped back from spinner positions to ids through the same arrays
        // that filled the spinners.
        trk.setFolder(WptFolders.getFolderIds()[folderSpinner.getSelectedIndex()]);
        trk.typeId = TrackTypes.getIdByName(this.trackTypeSpinner.getSelectedItem());
        int coefPos = coefSpinner.getSelectedIndex();
        String coefStr = this.getResources().getStringArray(R.array.entries_list_hr_coef_val)[coefPos];
        float realCoef = Float.parseFloat(coefStr);
        // Stores position and value together as 100 × position + coefficient. For example,
        // position 2 with coefficient string "1.5" gives 201.5, and bindTrack recovers (int) 201.5
        // / 100 = 2; this holds while coefficients stay below 100.
        trk.sessionValue = 100 * coefPos + realCoef;
    }

    /**
     * Requests the database change in the background, then finishes with result code 666. If
     * TrackLogger holds this track as its current track, a new current track is created first.
     * removeFromServer also queues the server delete by serverId.
     */
    private void deleteTrackLocally(boolean removeFromSql, boolean removeFromServer) {
        if (track.dbId == TrackLogger.getInstance().getCurrentTrack().dbId) {
            TrackLogger.getInstance().createNewTrack();
        }
        TrackDbOps.updateTrackInBackground(track, null, removeFromSql);
        Intent i = new Intent();
        i.putExtra("refresh", this.trackChanged);
        this.setResult(666, i);
        if (removeFromServer) {
            SicamiDeleteWorker.enqueueDelete(new long[]{track.serverId});
        }
        this.finish();
    }

    /**
     * Regenerates the track's bitmap asynchronously. cleanGlide is set at once, before the bitmap
     * arrives, so it is returned even if generation fails.
     */
    private void generateThumbs() {

        Disposable thumbGenerator = TileLayerProvider.getInstance().getBitmapAsync(this.track, false, false, true).observeOn(AndroidSchedulers.getMainScheduler()).subscribeOn(Providers.getView()).subscribe((bitmap) -> onStravaAuthorized(bitmap), (e) -> ignoreError(e), ActivityRouteCreation::noop);
        this.cleanGlide = true;
        this.subscriptions.canSplit(thumbGenerator);
    }

    private void openEscalator() {
        if (track != null) {
            aplicacion.putExtra("escalator_tk", track);
            this.startActivity(new Intent(this, ActivityEscalatorSegments.class));
        }
    }

    /**
     * Read once in onCreate.
     */
    private void loadAddAsKv() {
        addAsKv = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).getBoolean("add_as_kv", false);
    }

    /**
     * Shows the IBP value for the modality of the track type, plus the stats text when present;
     * nothing is shown without modality data.
     */
    private void showIbpInfo() {
        ModalityData ibp = track.getModalityData();
        if (ibp != null) {
            String message = this.getString(R.string.text_ibp, ibp.ibpFor(ibp.modalityName(track.typeId)), ibp.modalityName(track.typeId)) + "\n" + (ibp.stats != null ? ibp.stats.toDisplayString() : "");

            MessageDialogFragment dialog = MessageDialogFragment.newInstance(this.getString(R.string.info), message, false);
            dialog.showDialog(this.getSupportFragmentManager(), "ibp", true);

        }
    }

    /**
     * Calls ShareUtils.shareTrack only for tracks with a positive serverId.
     */
    private void openTrackDetails() {
        if (track.serverId > 0) {
            ShareUtils.shareTrack(this, track.serverId, "nothing");
        }
    }

    /**
     * Server reply handler. The UPLOAD branch stores the new server id and the session's title and
     * startTime as user and userId. An error code indexes mt_errors, and a code beyond the array
     * shows the generic failure with 555. Every other state is treated as a delete reply, whose
     * success clears serverId and user and saves the track in the background.
     */
    @Override
    public void manageHandlerMessage(Message msg) {

        if (pendingAction == PendingAction.UPLOAD) {
            pendingAction = PendingAction.NONE;
            String response = msg.getData().getString("RESPONSE");
            String message = "";
            ErrorResponseParser.ErrorResult result = null;
            boolean error = false;
            // A reply that cannot be parsed, or that parses to null, cancels outstanding requests
            // and reports 444.
            try {
                result = (new ErrorResponseParser()).parseError(response);
            } catch (Exception e) {
                error = true;
            }

            dismissProgressDialog();
            if (!error && result != null) {
                if (result.error == 0) {
                    track.serverId = result.id;
                    aplicacion.showToastResourceOnMain(R.string.om_uploaded_track_ok, 1, 1);
                    RideSummary session = aplicacion.getSession();
                    track.user = session.title;
                    track.userId = session.startTime;
                    TrackDbOps.saveOrInsertTrackInBackground(track);
                } else {

                    String[] errores = this.getResources().getStringArray(R.array.mt_errors);
                    if (result.error < errores.length) {
                        message = errores[result.error];

                        aplicacion.postErrorMessage(message, 1, 3);
                    } else {
                        aplicacion.postErrorMessage(this.getString(R.string.om_uploaded_track_ko) + " (Error: 555)", 1, 3);
                    }
                }
            } else {
                uploader.cancelRequests();
                aplicacion.postErrorMessage(this.getString(R.string.om_uploaded_track_ko) + " (Error: 444)", 1, 3);
            }
        } else {
            pendingAction = PendingAction.NONE;
            String response = msg.getData().getString("RESPONSE");
            ErrorResponseParser parser = new ErrorResponseParser();
            dismissProgressDialog();
            ErrorResponseParser.ErrorResult rslt;
            try {
                rslt = parser.parseError(response);
            } catch (Exception e) {
                // An unparseable delete reply shows a toast and stops; the track keeps its server
                // id.
                this.safeToast(R.string.error_irrecuperable2, 3);
                return;
            }
            if (rslt.error != 0) {
                // manda un error
                String[] errores = this.getResources().getStringArray(R.array.mt_errors);
                // In the delete branch, error codes without an entry in mt_errors show nothing.
                if (rslt.error < errores.length) {
                    this.safeToast(errores[rslt.error], 3);
                }
            } else {
                // borramos id server
                track.serverId = -1;
                track.user = null;
                TrackDbOps.saveOrInsertTrackInBackground(track);
            }
        }
    }

    /**
     * Segment editor; a RESULT_OK return under 645 reloads the track and marks it changed.
     */
    private void openSegments() {
        Intent geointent = new Intent(this, ActivityTrackSegList.class);
        geointent.putExtra("id", track.dbId);
        this.startActivityForResult(geointent, 645);
    }

    /**
     * Cancel of the connecting dialog: it drops outstanding requests and clears pendingAction.
     */
    private void onCancelConnect(DialogInterface dialog) {
        aplicacion.showShortToastResource(R.string.noconectando_, 1);
        uploader.cancelRequests();
        pendingAction = PendingAction.NONE;
    }

    /**
     * Rebuilds the folder dropdown after the folder manager returns under 589. It preselects the
     * track's folder, or position 0 when the folder is absent or unknown.
     */
    private void loadFolderSpinner() {
        String[] folderIds = WptFolders.getFolderIds();
        String[] folderNames = WptFolders.getFolderNames();
        int folderIndex = 0;
        if (track != null && track.folder != null) {
            for (int i = 0, n = folderIds.length; i < n; i++) {
                if (track.folder.equals(folderIds[i])) {
                    folderIndex = i;
                    break;
                }
            }
        }
        folderSpinner = new DropdownController((AmazingSpinner) findViewById(R.id.folder), folderNames, folderIndex);
        folderSpinner.setListener((int index) -> onFolderSelected(folderIds, index));

    }

    /**
     * Dispatches returns from the screens started here by request code; codes such as 636, 686,
     * 575 and 222 are passed up, so the caller receives the selection and this screen closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Waypoints screen (request 1): a non-empty waypoint selection (636) or route
            // selection (686/575) is forwarded unchanged as this activity's result.
            case 1:
                // import wpts
                if (resultCode == 636 && data != null) {
                    long[] waypointIds = data.getLongArrayExtra("wpts");
                    if (waypointIds != null) {
                        if (waypointIds.length > 0) { // seleccionando puntos
                            this.setResult(636, data);
                            finish();
                        }
                    }
                }
                if ((resultCode == 686 || resultCode == 575) && data != null) {
                    long[] routeIds = data.getLongArrayExtra("ruta");
                    if (routeIds != null) {
                        if (routeIds.length > 0) { // seleccionando rutas
                            this.setResult(resultCode, data);
                            finish();
                        }
                    }
                }
                break;
            // Route editor: when it reports a track id, its data is returned with code 222 and
            // this screen closes.
            case 66:
                if (resultCode == RESULT_OK && data != null) {
                    long tki = data.getLongExtra("tk_id", -1L);
                    if (tki > -1) {
                        this.setResult(222, data);
                        finish();
                    }
                }
                break;
            // Media capture requests are handled by mediaHelper.
            case 22:
            case 99:
            case 909:
            case 999:
            case 9999:
                mediaHelper.onActivityResult(requestCode, data, null);
                break;
            // IBP upload: modality data is stored only when it carries a modality and a track is
            // loaded; otherwise error_subiendo_trip is shown.
            case 44:
                if (resultCode == RESULT_OK && data != null) {
                    ModalityData ibp = (ModalityData) data.getSerializableExtra("ibpdata");
                    if (ibp != null && ibp.modality != null && track != null) {
                        track.setModalityData(ibp);

                        this.showIbpInfo();
                    } else {
                        this.safeToast(R.string.error_subiendo_trip, 3);
                    }
                }
                break;
            case 444: // stats call
                if (resultCode == 444) {
                    cleanGlide = true;
                }
                break;
            case 645: // seg edit call
                // A changed segment list reloads the track from the database; bindTrack then
                // overwrites any unsaved form values.
                if (resultCode == RESULT_OK) {
                    if (track != null && track.dbId > -1) {
                        loadTrack(track.dbId);
                    }
                    trackChanged = true;
                }
                break;
            case 666: // vuelta de un upload
                if (resultCode == RESULT_OK && data != null && track != null) {
                    // -1 means the target reported no id; 0 and above are stored.
                    long lStrava = data.getLongExtra("strava_id", -1L);
                    if (lStrava >= 0) {
                        // subido a strava.
                        track.stravaId = lStrava;
                    }
                    long lOm = data.getLongExtra("server_id", -1L);
                    if (lOm >= 0) {
                        // subido a om
                        track.serverId = lOm;
                        track.user = data.getStringExtra("server_user");
                        track.userId = data.getLongExtra("server_user_id", -1L);
                    }
                }
                break;
            case 696: // mngr callback
                this.loadTrackTypes();
                break;
            case 589: // reload carpetas
                this.loadFolderSpinner();
                break;
            case 888: // load mapdb
                // Only builds with 3D support load the map database; onMapDbReady installs the
                // loader and reloads the logger.
                if (BuildFlags.has3d) {
                    displayProgressDialog(this.getString(R.string.generando_mapdb), null, false);
                    MapLoader2 loader2 = new MapLoader2();
                    loader2.startLoading(this, () -> onMapDbReady(loader2));
                }
                break;
            case 898: // dual load
                // Back from the dual map; the router track is offered for loading whatever the
                // result code.
                if (secondTrack != null) {
                    askLoadTrack(secondTrack);
                }
                break;
            case 989:
                // Filled form: a non-empty path becomes a FORM media item with its field bundle,
                // and addAsKv comes from the preferences.
                if (resultCode == RESULT_OK && data != null) {
                    String path = data.getStringExtra("data");
                    if (path != null && !path.isEmpty()) {
                        Bundle bFields = data.getBundleExtra("bundle");
                        MediaOpener mi = new MediaOpener(MediaOpener.MediaType.FORM, path, 0);
                        mediaHelper.addItem(mi, bFields, addAsKv);
                    }
                }
                break;
        }
    }


    public void onClickAddAudio(View v) {
        mediaHelper.onClickAddAudio(v);
    }

    public void onClickAddPhoto(View v) {
        mediaHelper.onClickAddPhoto(v);
    }

    /**
     * Text notes start from an empty TEXTO item; the other media buttons delegate directly to
     * mediaHelper.
     */
    public void onClickAddText(View v) {
        mediaHelper.showTextDialog(new MediaOpener(MediaOpener.MediaType.TEXTO, "", 0));
    }

    public void onClickAddVideo(View v) {
        mediaHelper.onClickAddVideo(v);
    }

    /**
     * Picks one colour for the route. The picker starts from the first segment's colour, or -1
     * when there are no segments. With more than one segment the user must confirm recolouring all
     * of them, and declining changes nothing.
     */
    public void onClickColorPicker(final View v) {
        // check first segment

        int initialColor = track.getSegments().isEmpty() ? -1 : track.getSegments().get(0).lineColor;
        new com.att.preference.colorpicker.ColorPicker().show(this, initialColor, new com.att.preference.colorpicker.ColorPicker.OnColorPickedListener() {
            @Override
            public void onColorPicked(int selectedColor) {
                if (ActivityRouteCreation.getTrack(ActivityRouteCreation.this).getSegments().size() > 1) {
                    // posible doble color de la ruta
                    final MessageDialogFragment msgD = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.all_segs, true);
                    msgD.setAcceptListener(() -> applyColor(v, selectedColor));
                    msgD.showDialog(getSupportFragmentManager(), "creator", true);
                } else {
                    setSegmentColor(ActivityRouteCreation.this, v, selectedColor);
                }
            }

            @Override
            public void onDefaultColorPicked() {
            }

            private void applyColor(View buttonView, int selectedColor) {
                setSegmentColor(ActivityRouteCreation.this, buttonView, selectedColor);

            }
        }, false);

    }

    /**
     * Opens the route editor with the track id and position under request 66.
     */
    public void onClickEdit(View view) {
        Intent edit = new Intent(this, ActivityRouteEditor.class);
        edit.putExtra("cuadrado", false);
        edit.putExtra("track", track.dbId);
        edit.putExtra("lat", track.lat);
        edit.putExtra("lon", track.lon);
        startActivityForResult(edit, 66);

    }

    public void onClickForm(View view) {
        showActionDialog(28);
    }

    /**
     * With IBP modality data, opens the full analysis page in a browser, built from the reference,
     * the UI language, a unit letter and the modality parameter; failures to start the browser are
     * ignored. Without that data, ActivityIbpIndex is started and returns under 44.
     */
    public void onClickIbpStats(View view) {
        if (track.getModalityData() != null) {
            String lang = Aplicacion.locale.getLanguage();
            // "m" when distanceFactor is exactly 0.001 or 1, "i" for any other factor.
            String sMeasure = aplicacion.settings.distanceFactor == 0.001 || aplicacion.settings.distanceFactor == 1 ? "m" : "i";
            String sModal = ModalityData.modParam(TrackTypes.getIdByName(this.trackTypeSpinner.getSelectedItem()));
            String sUrl = String.format(Locale.US, "https://www.ibpindex.com/ibpindex/ibp_analisis_completo.php?REF=%s&LAN=%s&SMD=%s%s", track.getModalityData().reference, lang, sMeasure, sModal);
            Uri returnUri = Uri.parse(sUrl);
            Intent browser = new Intent(Intent.ACTION_VIEW, returnUri);
            try {
                this.startActivity(browser);
            } catch (Exception ignore) {
            }
        } else {
            Intent i2 = new Intent(this, ActivityIbpIndex.class);
            i2.putExtra("track_id", track.dbId);
            this.startActivityForResult(i2, 44);
        }
    }

    public void onClickKo(View view) {
        handleOptionId(1);
    }

    /**
     * Opens the router matching dialog. Without a launch intent from RoutePlannerActivityFragment,
     * an install dialog is shown instead. With brouterInstalled set and the OM_MTB profile file
     * present, one list of profiles with ten icons is offered and no modality. Otherwise three
     * vehicles are offered with a second modality dropdown.
     */
    public void onClickMatchBrouter(View view) {
        if (RoutePlannerActivityFragment.getLaunchIntent() == null) {
            RoutePlannerActivityFragment.showInstallBrouterDialog(this);
            return;
        }
        //Brouter profiles2 path
        File f = new File("/storage/emulated/0/Android/media/btools.routingapp/brouter/profiles2/OM_MTB.brf");
        String[] brouterValues;
        int[] brouterIcons;
        String[] modalityValues;

        if (Aplicacion.instance.settings.brouterInstalled && f.exists()) {
            brouterValues = getResources().getStringArray(R.array.entries_route_vh_br_off);

            brouterIcons = new int[]{R.drawable.car_fast, R.drawable.car_notolls, R.drawable.car_eco, R.drawable.fast_bike, R.drawable.mtb, R.drawable.walking, R.drawable.running, R.drawable.trekking, R.drawable.climbing, R.drawable.shortest};
            modalityValues = null;
        } else {
            brouterValues = getResources().getStringArray(R.array.entries_route_mod_no_broute);
            modalityValues = getResources().getStringArray(R.array.entries_route_mod2_no_broute);
            brouterIcons = new int[]{R.drawable.car_fast, R.drawable.walking, R.drawable.fast_bike};
        }

        String[] displayValues;
        String[] type2Values;
        if (modalityValues != null) {
            // 2 etapa
            displayValues = getResources().getStringArray(R.array.entries_route_mq5);
            type2Values = getResources().getStringArray(R.array.entries_route_mod2);
        } else {
            // 1 etapa
            displayValues = getResources().getStringArray(R.array.entries_route_mq7);
            type2Values = null;
        }
        View layout2 = View.inflate(this, R.layout.match_br, null);
        DropdownController vehicle = new DropdownController((AmazingSpinner) layout2.findViewById(R.id.sp_veh_brouter), (TextInputLayout) layout2.findViewById(R.id.sp_veh_brouter_t), displayValues, brouterIcons, 0);
        DropdownController modalityBox = modalityValues != null ? new DropdownController((AmazingSpinner) layout2.findViewById(R.id.sp_tipo_brouter), type2Values, 0) : null;
        // In the one-stage layout, the modality dropdown's container is hidden and modalityBox
        // stays null.
        if (modalityValues == null) {
            layout2.findViewById(R.id.sp_tipo_brouter_t).setVisibility(View.GONE);
        }
        new DialogFactory.Builder(this).setCustomView(layout2).setConfirmButtonRes(R.string.aceptar, (d, vid) -> onMatchBrouterConfirmed(layout2, brouterValues, vehicle, modalityBox, modalityValues, d, vid)).setTitleRes(R.string.match_brouter).setCancelButtonRes(R.string.cancel, null).create().show();

    }

    /**
     * Folder manager; its return under 589 rebuilds the folder dropdown.
     */
    public void onClickNewFolder(View view) {
        this.startActivityForResult(new Intent(this, ActivityFoldersManager.class), 589);
    }

    public void onClickNewForm(View v) {
        Intent goForms = new Intent(this, ActivityFormListManager.class);
        startActivityForResult(goForms, 88);
    }

    /**
     * Track types manager; its return under 696 reloads the type list and keeps the current
     * selection.
     */
    public void onClickNewTipo(View view) {
        Intent goTrackManager = new Intent(this, ActivityTrackTypesManager.class);
        startActivityForResult(goTrackManager, 696);
    }

    public void onClickOk(View view) {
        handleOptionId(0);
    }

    public void onClickSimplify(View view) {
        showActionDialog(24);
    }

    public void onClickUpdateAlts(View view) {
        showActionDialog(18);
    }

    /**
     * Order matters: initViews creates the controls, and mediaHelper must exist before loadTrack
     * can deliver, because bindTrack uses both. A missing "track_id" extra is passed on as -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, aplicacion.settings.theme);
        // Stops here, before any view is created, when the application is not started.
        if (finishIfAppNotStarted())
            return;

        long tkId = getIntent().getLongExtra("track_id", -1L);
        this.exportEnd = getIntent().getBooleanExtra("export_end", false);
        this.loadAddAsKv();
        initViews();

        mediaHelper = new AttachmentListManager(this);
        this.loadTrack(tkId);

    }

    /**
     * Keeps the menu for later updates from bindTrack and the marker toggles; the waypoint item is
     * hidden for tracks without waypoints.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.selection_route_create, menu);
        if (track != null) {
            menu.findItem(R.id.bt_wpts).setVisible(!track.getWaypoints().isEmpty());
        }
        if (aplicacion.settings.hideEscalator) {
            menu.findItem(R.id.bt_scalator).setVisible(false);
        }
        menu.findItem(R.id.bt_shw_end).setChecked(aplicacion.settings.showTrackEnd);
        menu.findItem(R.id.bt_shw_ini).setChecked(aplicacion.settings.showTrackStart);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.subscriptions.dispose();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back returns the track's current fields without reading the form: RESULT_CANCELED, or
        // RESULT_OK if the track was changed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finishWithResult(RESULT_CANCELED);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item goes through handleOptionId and is always reported as consumed.
        handleOptionId(item.getItemId());
        return true;
    }

    /**
     * Sends the delete request for serverId with the session's title and notes and the UI
     * language; pendingAction DELETE routes the reply in manageHandlerMessage.
     */
    private void deleteOnServer(AlertBuilder dialog) {
        dialog.dismiss();

        displayProgressDialog(this.getString(R.string.conectando_), (dialog2) -> onCancelConnect(dialog2), false);
        RideSummary session = aplicacion.getSession();
        this.pendingAction = PendingAction.DELETE;
        uploader.deleteTrack(session.title, session.notes, String.valueOf(track.serverId), Aplicacion.locale.getLanguage());
    }

    /**
     * Builds the type dropdown from TrackTypes sorted by name and keeps the previously selected
     * name. For example, types Walk and Bike become [Bike, Walk], and if Walk was selected,
     * typeIndex is 1. On the first call the spinner is null, so position 0 is used.
     */
    private void loadTrackTypes() {

        trackTypeNames = new String[TrackTypes.getTypes().size()];
        int[] trackTypeIcons = new int[trackTypeNames.length];
        ArrayList<TrackTypes.Entry> types = new ArrayList<>(TrackTypes.getTypes());
        Collections.sort(types, Comparator.comparing(ActivityRouteCreation::typeName));

        int i = 0;
        int typeIndex = 0;
        String currentType = trackTypeSpinner != null ? trackTypeSpinner.getSelectedItem() : null;
        for (TrackTypes.Entry e : types) {
            trackTypeNames[i] = e.name;
            if (e.name.equals(currentType)) {
                typeIndex = i;
            }
            // A type without an icon falls back to the first entry of TrackTypes.ICONS.
            trackTypeIcons[i] = e.icon == 0 ? TrackTypes.ICONS[0] : e.icon;
            i++;
        }

        trackTypeSpinner = new DropdownController((AmazingSpinner) findViewById(R.id.Sp_TipoTrack), (TextInputLayout) findViewById(R.id.Sp_TipoTrack_ti), trackTypeNames, trackTypeIcons, typeIndex);

    }

    /**
     * Subscriber callbacks of the simplify run, handled the same way as the altitude edit.
     */
    private void onTrackSaved(boolean maintainName, Track track2) {
        onTrackUpdated(track2, maintainName);
    }

    private void onTrackSaveFailed(boolean maintainName, Throwable throwable) {
        onTrackUpdated(null, maintainName);
    }

    /**
     * Creates all form controls with neutral selections; bindTrack applies the track's values
     * later.
     */
    private void initViews() {

        setContentView(R.layout.aw_track_creation);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(IconUtil.getTinted(R.drawable.botones_navigation_menu, aplicacion.settings.navIconColor));
        setSupportActionBar(mToolbar);

        setActionBar();
        nameEdit = findViewById(R.id.Et_name);
        descrEdit = findViewById(R.id.Et_descr);
        cityEdit = findViewById(R.id.Et_ciudad);

        this.loadTrackTypes();

        difficultySpinner = new DropdownController((AmazingSpinner) findViewById(R.id.sp_diff), this.getResources().getStringArray(R.array.entries_list_difficult), 0);
        coefSpinner = new DropdownController((AmazingSpinner) findViewById(R.id.sp_coef), this.getResources().getStringArray(R.array.entries_list_hr_coef), 0);

        String[] folderNames = WptFolders.getFolderNames();
        String[] folderIds = WptFolders.getFolderIds();
        folderSpinner = new DropdownController((AmazingSpinner) findViewById(R.id.folder), folderNames, 0);
        folderSpinner.setListener((int index) -> onFolderSelected(folderIds, index));

        timeButton = findViewById(R.id.bt_time);
        colorButton = findViewById(R.id.color_picker_view);
        coverflow = findViewById(R.id.coverflow2);

        mToolbar.setNavigationOnClickListener(this::showOptionsSheet);
        ScreenCapture.setAutoOrientation(this);

    }

    /**
     * Collects the image overlays of the track, then of each segment, then of each waypoint, in
     * that order, for the horizontal strip. The strip is made visible only when at least one image
     * exists; otherwise its visibility stays as in the layout.
     */
    private void loadCoverflow(RecyclerView coverflow2) {
        coverflow2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        ArrayList<MediaOpener> mediaItems = new ArrayList<>();
        for (MediaOpener mi : track.getOverlays()) {
            if (mi.mediaType == MediaOpener.MediaType.IMAGEN) {
                mediaItems.add(mi);
            }
        }
        for (TrackPath seg : track.getSegments()) {
            for (MediaOpener mi : seg.getOverlays()) {
                if (mi.mediaType == MediaOpener.MediaType.IMAGEN) {
                    mediaItems.add(mi);
                }
            }
        }
        for (Waypoint wpt : track.getWaypoints()) {
            for (MediaOpener mi : wpt.getOverlays()) {
                if (mi.mediaType == MediaOpener.MediaType.IMAGEN) {
                    mediaItems.add(mi);
                }
            }
        }
        if (!mediaItems.isEmpty()) {
            coverflow2.setVisibility(View.VISIBLE);
            ImageAdapter adapter = new ImageAdapter(this, mediaItems);
            adapter.setClickListener((cover, position) -> openImage(mediaItems, cover, position));

            coverflow2.setAdapter(adapter);
        }

    }

    /**
     * Date picker for the track date. The chosen date is set on the track and on the button at
     * once, and is saved with the track on Ok; a null date is ignored.
     */
    public void setTime(final View view) {

        DateTimePickerDialog rtgd = new DateTimePickerDialog(this, new DateTimePickerDialog.DateTimeListener() {

            @Override
            public void onDateTimeSet(Dialog dialog2, Calendar cal, Date date2, int year, String monthFull, String monthShort, int month, int day, String dayFull, String dayShort, int hour, int hour12, int minute, int seconds, String amPm) {

                if (date2 == null) {
                    return;
                }
                if (getTrack(ActivityRouteCreation.this) != null) {
                    getTrack(ActivityRouteCreation.this).setDate(date2);
                    ((Button) view).setText(DateFormat.getDateTimeInstance().format(date2));
                }

            }

            @Override
            public void onCancel() {
            }
        });
        rtgd.setIs24Hour(true);
        // Opens on the track date, or on the current time if the track has not loaded.
        if (track != null) {
            rtgd.setDate(track.getDate());
        } else {
            final Calendar calendar = Calendar.getInstance();
            rtgd.setCalendar(calendar);
        }
        rtgd.show();

    }

    /**
     * Accepts only a positive integer tolerance; "0", "-3" or "abc" show wrong_value and nothing
     * runs. A valid value starts processTrack with simplification only, and checkBox1 both updates
     * the database row and keeps the name.
     */
    private void onSimplifyConfirmed(EditText edit, View layout2, DialogInterface dialog, int vId) {
        int tolerance;
        try {
            tolerance = Integer.parseInt(edit.getText().toString());
            if (tolerance <= 0) {
                throw new RuntimeException("");
            }
        } catch (Exception e) {
            this.safeToast(R.string.wrong_value);
            return;
        }
        CheckBox cbS = layout2.findViewById(R.id.checkBox1);
        boolean maintain = cbS.isChecked();
        Disposable processing = this.buildEditOperation(track, false, false, false, 0, maintain, true, tolerance)
                .subscribeOn(Providers.getView())
                .observeOn(AndroidSchedulers.getMainScheduler())
                .subscribe(
                        (tk) -> onTrackSaved(maintain, (Track) tk),
                        (e) -> onTrackSaveFailed(maintain, (Throwable) e)
                );
        this.subscriptions.canSplit(processing);
        displayProgressDialog(getString(R.string.proceso_largo), (dlg) -> cancelTrackEdit(processing, dlg), false);
        KeyboardUtils.hideKeyboard(this, edit.getWindowToken());

    }

    /**
     * Asks before replacing the edited track with track2; yes goes to addBrouterTrack, and no
     * keeps the current track.
     */
    private void askLoadTrack(Track track2) {
        String msg = this.getString(R.string.load_tk);
        MessageDialogFragment msgD = MessageDialogFragment.newInstanceWithButtons(this.getString(R.string.options), msg, true, R.string.yes, R.string.no);
        msgD.setAcceptListener(() -> addBrouterTrack(track2));
        msgD.showDialog(getSupportFragmentManager(), "creator", true);
    }

    private void onSimplifyCancelled(EditText edit, DialogInterface d, int which) {
        KeyboardUtils.hideKeyboard(this, edit.getWindowToken());
    }

    /**
     * Wraps processTrack in a DeferredTask and reorders the flags. subG and subH become simplify
     * and its tolerance; subB, subF and subA become fill, fetch and smooth. subC is the smoothing
     * factor, and subfSegs the database update flag.
     */
    private DeferredTask buildEditOperation(Track track2, boolean subB, boolean subF, boolean subA, int subC, boolean subfSegs, boolean subG, int subH) {
        return DeferredTask.create((onResult) -> processTrack(track2, subG, subH, subB, subF, subA, subC, subfSegs, onResult)
        );

    }

    /**
     * "No" to the server question: only the local deletion runs.
     */
    private void onDeleteConfirmed(boolean removeFromSql, AlertBuilder dialog) {
        dialog.dismiss();
        final boolean justHide = removeFromSql;
        this.deleteTrackLocally(justHide, false);
    }

    /**
     * Final step of the elevation and simplify edits. On success, the form values are copied into
     * the new track and the name is sanitized unless maintainName (checkBox1) was set. The new
     * track then becomes the current one, and trackChanged forces RESULT_OK later.
     */
    private void onTrackUpdated(Track track2, boolean maintainName) {
        dismissProgressDialog();
        if (track2 != null) {
            trackChanged = true;
            safeToast(R.string.track_update_ok, 1);
            readFormIntoTrack(track2);
            if (!maintainName) {
                String strName = StringUtils2.sanitize(track2.getName());
                track2.setName(strName);
            }
            bindTrack(track2);
        } else {
            safeToast(R.string.track_update_ko, 3);
        }
    }

    /**
     * "Yes" to the server question: local deletion runs and the server deletion is queued.
     */
    private void onDeleteWithSicami(boolean removeFromSql, AlertBuilder dialog) {
        dialog.dismiss();
        final boolean justHideF = removeFromSql;
        this.deleteTrackLocally(justHideF, true);
    }

    /**
     * Waypoint list of the track; lat and lon come from this activity's launch intent, 0 when
     * absent, and the list returns under request 1.
     */
    private void openWaypoints() {

        Intent geointent = new Intent(this, aplicacion.settings.useWaypointsV2 ? ActivityWaypoints2.class : ActivityWaypoints.class);
        geointent.putExtra("track", track.dbId);
        geointent.putExtra("lat", this.getIntent().getDoubleExtra("lat", 0));
        geointent.putExtra("lon", this.getIntent().getDoubleExtra("lon", 0));
        this.startActivityForResult(geointent, 1);
    }

    /**
     * Skips the dismissal when the activity is destroyed or finishing.
     */
    private void dismissProgress() {
        if (!this.destroyed && !this.isFinishing())
            dismissProgressDialog();
    }

    // called once the map database loader has finished
    private void onMapDbReady(MapLoader2 loader) {
        Aplicacion.instance.setDispatcher(loader);
        Aplicacion.instance.logger.reload(1);
        this.runOnUiThread(this::dismissProgress);
    }

    /**
     * Runs on the worker pool. It saves the track, and the waypoints too when they were moved with
     * the folder, then dismisses the dialog and finishes with RESULT_OK.
     */
    private void finishAfterSave() {
        TrackDbOps.saveOrInsertTrack(track);
        if (moveWpts) {
            TrackRepository.saveAll(track.getWaypoints());
        }
        dismissProgressDialog();
        finishWithResult(RESULT_OK);
    }

    /**
     * Tells manageHandlerMessage how to read the next server reply.
     */
    private enum PendingAction {
        UPLOAD, DELETE, NONE
    }

    /**
     * Click callback of ImageAdapter, receiving the clicked view and its position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Bottom sheet of track actions. Each button's tag is its own view id; a click dismisses the
     * sheet and forwards the id to the host's handleOptionId, the same path that menu items take.
     */
    public static class TrackActionsSheet extends BottomSheetDialogFragment {
        private final View.OnClickListener clickListener;

        public TrackActionsSheet() {
            clickListener = (v) -> onActionClicked(v);
        }

        /**
         * Landscape show listener: it opens the sheet fully and skips the collapsed state.
         */
        private static void setExpanded(DialogInterface dialog) {
            BottomSheetDialog d = (BottomSheetDialog) dialog;

            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }

        /**
         * Dismisses with state loss allowed, then ignores the click when the host is gone or the
         * view has no tag.
         */
        private void onActionClicked(View view) {
            dismissAllowingStateLoss();
            Object tag = view.getTag();
            ActivityRouteCreation host = (ActivityRouteCreation) getActivity();
            if (host == null || tag == null) {
                return;
            }
            dispatchOption(host, (Integer) tag);
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // make it expanded in landscape
                dialog.setOnShowListener(TrackActionsSheet::setExpanded);
            }
            return dialog;
        }


        /**
         * Inflates with the application theme, and liteUi picks the shorter layout. In liteUi the
         * IBP and thumbnail buttons are not bound, and without a host or a track no button is
         * bound.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            LayoutInflater factory = LayoutInflater.from(new ContextThemeWrapper(Aplicacion.instance, Aplicacion.instance.settings.theme));
            int layoutId = Aplicacion.instance.settings.liteUi ? R.layout.botones_track_prop_lite : R.layout.botones_track_prop;

            View root = factory.inflate(layoutId, container, false);
            ActivityRouteCreation host = (ActivityRouteCreation) getActivity();
            if (host == null) {
                return root;
            }
            Track tk = getTrack(host);
            if (tk == null) {
                return root;
            }

            bindClick(root, R.id.bt_edit);

            // always visible
            bindClick(root, R.id.ButtonGE);
            bindClick(root, R.id.bt_share);
            bindClick(root, R.id.bt_upload_to);
            bindClick(root, R.id.bt_delete);
            bindClick(root, R.id.bt_3d);
            if (!Aplicacion.instance.settings.liteUi) {
                // The IBP upload button shows only without modality data; the two IBP views show
                // only with it.
                bindClick(root, R.id.bt_upload_ibp).setVisibility(tk.getModalityData() == null ? View.VISIBLE : View.GONE);
                bindClick(root, R.id.bt_ibpstats).setVisibility(tk.getModalityData() != null ? View.VISIBLE : View.GONE);
                bindClick(root, R.id.bt_ibp_data).setVisibility(tk.getModalityData() != null ? View.VISIBLE : View.GONE);
                ((TextView) root.findViewById(R.id.bt_sync)).setText(String.format("%s %s", getString(R.string.sync_thumb), getString(R.string.sync_thumb2_sum)));
                bindClick(root, R.id.bt_sync);

            }
            bindClick(root, R.id.bt_alts);
            bindClick(root, R.id.bt_brouter);
            bindClick(root, R.id.bt_simply);

            TextView tvOm = (TextView) root.findViewById(R.id.tv_om);
            tvOm.setVisibility(tk.serverId > 0 ? View.VISIBLE : View.GONE);
            RideSummary session = Aplicacion.instance.getSession();
            // Server delete needs credentials, a valid session, a positive serverId and a userId
            // equal to the session's startTime, which is the value stored on upload; details need
            // only the first three.
            boolean validOm = Aplicacion.instance.hasCredentials() && session.isValid();
            bindClick(root, R.id.bt_delete_om).setVisibility(validOm && tk.serverId > 0 && tk.userId == session.startTime ? View.VISIBLE : View.GONE);
            bindClick(root, R.id.bt_details_om).setVisibility(validOm && tk.serverId > 0 ? View.VISIBLE : View.GONE);
            return root;


        }

        /**
         * Binds the shared listener and stores the id as the tag; returns the view, or null when
         * the layout lacks it.
         */
        private View bindClick(View root, int vId) {
            View button = root.findViewById(vId);
            if (button != null) {
                button.setOnClickListener(clickListener);
                button.setTag(vId);
            }
            return button;
        }
    }

    /**
     * Adapter of the image strip. Each MediaOpener is wrapped in an ImageItem; a cached thumbnail
     * is shown directly, and otherwise Glide loads the media path.
     */
    public class ImageAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final List<ImageItem> items;
        private final SparseIntArray sizeCache = new SparseIntArray();
        private OnItemClickListener clickListener;

        ImageAdapter(Context context, ArrayList<MediaOpener> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items.stream().map((p) -> wrapItem(p)).collect(Collectors.toList());

        }

        private ImageItem wrapItem(MediaOpener mediaItem) {
            return new ImageItem(mediaItem, null);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void bindImage(ImageViewHolder vh, int position) {
            ImageItem item = items.get(position);
            vh.item = item;
            Bitmap thumb = item.thumbnail;
            if (thumb != null) {
                vh.image.setImageBitmap(thumb);
            } else {
                com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> builder = com.bumptech.glide.Glide.with(ActivityRouteCreation.this).load(item.media.getPath());
                com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
                // Requests a square of thumbnailFactor × 100 pixels, so a factor of 1.5 asks for
                // 150 × 150, with a placeholder while loading.
                builder.apply(options.override((int) (Aplicacion.instance.settings.thumbnailFactor * 100), (int) (Aplicacion.instance.settings.thumbnailFactor * 100))).placeholder(R.drawable.placeholder).into(vh.image);
            }
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.recyclerview_item, parent, false);
            return new ImageViewHolder(view);
        }

        /**
         * Clears the cached thumbnail when the row leaves the window, so the next bind goes
         * through Glide again.
         */
        public void unbindImage(ImageViewHolder vh) {
            vh.item.thumbnail = null;
        }

        // allows clicks events to be caught
        void setClickListener(OnItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindImage((ImageViewHolder) holder, position);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            this.unbindImage((ImageViewHolder) holder);
        }

        /**
         * Row holding the image view; clicks report the binding position to the adapter's
         * listener, if one is set.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView image;
            ImageItem item;

            ImageViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.iv);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(view, getBindingAdapterPosition());
                }
            }
        }

        /**
         * Media item paired with an optional cached thumbnail.
         */
        public class ImageItem {
            Bitmap thumbnail;
            MediaOpener media;

            public ImageItem(MediaOpener media, Bitmap thumb) {
                this.media = media;
                this.thumbnail = thumb;
            }
        }
    }

}
