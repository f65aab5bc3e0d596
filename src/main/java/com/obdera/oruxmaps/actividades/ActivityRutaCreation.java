/*
 * Shows and edits one stored track, whose id comes from the launching intent. The track is loaded
 * on the app executor and put into the form by showTrack. Save copies the form back into the
 * track, stores it on the executor and returns its fields as result extras. Integer option codes
 * in showActionDialog open the delete, export, upload, simplify and altitude dialogs; simplify and
 * altitude run UpdateTrackTask, whose reloaded track replaces the shown one. A remote delete goes
 * through ApiClient, and its reply reaches manageHandlerMessage, which uses pendingAction to pick
 * the response parser. Most handlers dereference the shared track field, so they depend on the
 * load having finished.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.ActivityDownloadTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityGoogleFit;
import com.obdera.oruxmaps.actividades.integracion.ActivityIbpIndex;
import com.obdera.oruxmaps.actividades.integracion.ActivityMapMyTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityOsm2;
import com.obdera.oruxmaps.actividades.integracion.ActivityStrava;
import com.obdera.oruxmaps.actividades.integracion.ActivityTrainingstagebuch;
import com.obdera.oruxmaps.actividades.integracion.ActivityWikiRutas;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.polidea.coverflow.CoverFlow;

import unnamed.NameSanitizer;
import unnamed.TrackEditor;
import unnamed.TrackTypes;
import unnamed.LinkMovement;
import unnamed.Track;
import unnamed.Waypoint;
import unnamed.ProgressFormDialog;
import unnamed.IconLoader;
import unnamed.FolderList;
import unnamed.TrackActions;
import unnamed.Attachment;
import unnamed.MapDbBuilder;
import unnamed.ActionBarSetup;
import androidx.appcompat.app.AlertDialog;
import unnamed.ErrorResponseParser;
import unnamed.CoverFlowAdapter;
import unnamed.ChoiceDialog;
import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.TrackRepository;
import unnamed.UploadResponseParser;
import unnamed.AppSettings;
import unnamed.AppFlags;
import unnamed.Waypoint;
import unnamed.TrackExporter;
import unnamed.MessageKind;
import unnamed.ColorPickerDialog;
import unnamed.IbpData;
import unnamed.ProfileUtils;
import unnamed.PreferenceUtils;
import unnamed.RideSummary;
import unnamed.DateTimePicker;

public class ActivityRutaCreation extends MiSherlockFragmentActivity {

    /**
     * Null until onTrackLoaded hands a loaded track to showTrack, and replaced again when
     * UpdateTrackTask returns a reloaded track; most click handlers dereference it without a null
     * check.
     */
    public Track track;

    public EditText nameEdit, descriptionEdit, cityEdit;
    public Spinner folderSpinner, trackTypeSpinner, difficultySpinner, hrCoefSpinner;
    public CoverFlow coverFlow;
    public Button timeButton, deleteOmButton, detailsOmButton, ibpStatsButton, colorPickerButton;
    public ImageButton ibpButton, wptsButton;
    /**
     * refreshResult turns true after a successful UpdateTrackTask and is sent back as the
     * "refresh" extra; trackChanged is set only when waypoints move folder and makes saving export
     * the waypoints; uploadMode and exportEnd come from the intent.
     */
    public boolean refreshResult, trackChanged, exportEnd, uploadMode, uploadPhotos;
    /**
     * Spinner position for upload privacy, read from the "up_pri" preference and replaced by
     * savePrivacyAndRecalc.
     */
    public int publishPrivacyIndex;

    /**
     * Must be declared before uploader, which is built from it: field initializers run in
     * declaration order, so swapping them would pass a null handler.
     */
    public final Handler handler = new ActivityHandler(this);
    public final ApiClient uploader = new ApiClient(handler);

    public enum PendingAction { UPLOAD, DELETE, NONE }
    /**
     * Set just before a server request is sent and reset to NONE when the reply is handled or the
     * request is cancelled.
     */
    public PendingAction pendingAction = PendingAction.NONE;

    /*
     * ---------------------------------------------------------------------
     *  Arranque
     * ---------------------------------------------------------------------
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before the intent or any view is touched when the application has not been
        // started.
        if (finishIfAppNotStarted()) return;

        Intent i = getIntent();
        // A missing extra gives -1, which still goes to TrackRepository.load; a null result there
        // makes onTrackLoaded close the screen.
        long trackId = i.getLongExtra("track_id", -1l);
        uploadMode  = i.getBooleanExtra("upload", false);
        exportEnd   = i.getBooleanExtra("export_end", false);

        // Order matters: views must exist before the asynchronous load, because onTrackLoaded
        // calls showTrack, which writes into the widgets.
        loadPreferences();
        initViews();
        loadTrackAsync(trackId);
    }

    public final void loadPreferences() {
        SharedPreferences pref = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        // Always starts false; only the privacy index is read from the profile preferences, with 0
        // as default.
        uploadPhotos = false;
        publishPrivacyIndex = PreferenceUtils.getInt(pref, "up_pri", 0);
    }

    public final void initViews() {
        setContentView(R.layout.aw_track_creation);
        setActionBarNoBack();

        nameEdit        = (EditText) findViewById(R.id.Et_name);
        descriptionEdit = (EditText) findViewById(R.id.Et_descr);
        cityEdit        = (EditText) findViewById(R.id.Et_ciudad);
        folderSpinner   = (Spinner) findViewById(R.id.folder);
        trackTypeSpinner  = (Spinner) findViewById(R.id.Sp_TipoTrack);
        difficultySpinner = (Spinner) findViewById(R.id.sp_diff);
        hrCoefSpinner   = (Spinner) findViewById(R.id.sp_coef);
        wptsButton      = (ImageButton) findViewById(R.id.bt_wpts);
        timeButton      = (Button) findViewById(R.id.bt_time);
        deleteOmButton  = (Button) findViewById(R.id.bt_delete_om);
        detailsOmButton = (Button) findViewById(R.id.bt_details_om);
        ibpStatsButton  = (Button) findViewById(R.id.bt_ibpstats);
        ibpButton       = (ImageButton) findViewById(R.id.ibp);
        colorPickerButton = (Button) findViewById(R.id.color_picker_view);
        coverFlow = (CoverFlow) findViewById(R.id.coverflow);

        CheckBox cbAgain = (CheckBox) this.findViewById(R.id.cb_again);
        // The listener is attached before the initial setChecked, so when the stored value differs
        // from the layout's default state the callback runs once and writes the same value back to
        // preferences.
        cbAgain.setOnCheckedChangeListener((buttonView, isChecked) -> saveShowTrackPref(buttonView, isChecked));
        cbAgain.setChecked(aplicacion.settings.showTrackDetails);

        // The same FolderList.names(false) list is used by showTrack to find the selected index,
        // so spinner positions and folder names line up.
        final String[] folders = FolderList.names(false);
        ArrayAdapter<String> dir = new ArrayAdapter<>(this,
                R.layout.myspinnertextview, folders);
        dir.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        folderSpinner.setAdapter(dir);
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Moves the track and every one of its waypoints to the chosen folder and sets
            // trackChanged, so saveTrackAndClose later exports the waypoints.
            private void applyFolder(String[] folders, int position) {
                trackChanged = true;
                track.folder = folders[position];
                for (Waypoint leg : track.getWaypoints())
                    leg.folder = folders[position];
            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                if (position < 0) return;
                // Asks only when a track is loaded, the folder really differs and the track has a
                // waypoint folder. showTrack selects the track's own folder, so it never triggers
                // the dialog. Without the dialog the track's folder is not changed here;
                // readFormInto takes it from the spinner on save.
                if ((track != null) && !folders[position].equals(track.folder) && track.getWptsFolder() != null) {
                    ConfirmDialog dialog = ConfirmDialog.create(getString(R.string.move_wpts), true);
                    dialog.setOnConfirm(() -> applyFolder(folders, position));
                    dialog.show(getSupportFragmentManager(), "creator", true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ((ImageButton) this.findViewById(R.id.bt_stats)).setOnClickListener(v -> onStatsClicked(v));
        ((ImageButton) this.findViewById(R.id.bt_delete)).setOnClickListener(v -> onDeleteClicked(v));
        ((ImageButton) this.findViewById(R.id.bt_upload_to)).setOnClickListener(v -> onUploadClicked(v));
        ImageButton btShare = (ImageButton) this.findViewById(R.id.bt_share);
        // In donate builds the share button gets no listener, and a toast is shown instead when
        // the views are built.
        if (AppFlags.donateBuild) safeToast(R.string.only_donate2, MessageKind.INFO); else
            btShare.setOnClickListener(v -> onShareClicked(v));

        TextView link = (TextView) this.findViewById(R.id.text2);
        // fromHtml turns the credits markup into styled text and the movement method makes its
        // links clickable.
        link.setText(Html.fromHtml(this.getString(R.string.ibp_credits)));
        link.setMovementMethod(LinkMovement.getInstance());

        ActionBarSetup.apply(this);
    }

    /*
     * ---------------------------------------------------------------------
     *  Carga asincrona de la ruta
     * ---------------------------------------------------------------------
     */

    public final void loadTrackAsync(long trackId) {
        // The progress dialog is dismissed in onTrackLoaded; the load runs on the application
        // executor and its result is posted back to the UI thread.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.executor().execute(() -> {
            final Track t = TrackRepository.load(trackId, false, false, true, false);
            runOnUiThread(() -> onTrackLoaded(t));
        });
    }

    private void onTrackLoaded(Track loaded) {
        // The activity may have been closed while loading, so its views are left alone.
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        // A missing track closes the screen without setting a result.
        if (loaded == null) { finish(); return; }
        showTrack(loaded);
        // In upload mode the screen continues only with a pro flag and a valid licence; otherwise
        // it closes straight after showing the track.
        if (uploadMode) {
            if ((AppFlags.proMap || AppFlags.proTracks) && aplicacion.isLicensed())
                applyTrackOptions(uploadPhotos, publishPrivacyIndex);
            else
                finish();
        }
    }

    /*
     * ---------------------------------------------------------------------
     *  Menu y guardado
     * ---------------------------------------------------------------------
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is cancel and id 0 is save; onOptionsItemSelected dispatches on these ids, so
        // they must stay in step.
        SubMenu sub1 = menu.addSubMenu(1, 1, 0, "");
        MenuItem cancel = sub1.getItem();
        cancel.setIcon(IconLoader.load(R.drawable.botones_ko, aplicacion.settings.iconColor));
        cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SubMenu sub2 = menu.addSubMenu(0, 0, 0, "");
        MenuItem save = sub2.getItem();
        save.setIcon(IconLoader.load(R.drawable.botones_ok, aplicacion.settings.iconColor));
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                onSaveOrCancel("ok");
                break;
            case 1:
                onSaveOrCancel("cancel");
        }
        // super is still called after the save or cancel handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Pressing back returns the current track fields with RESULT_CANCELED, and super then
            // handles the key too.
            finishWithTrack(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void onSaveOrCancel(String action) {
        // With no loaded track, or in upload mode, both buttons just close the screen without a
        // result.
        if (track != null && !uploadMode) {
            if (action.equals("ok")) {
                // The form is copied into the track on the UI thread before the save is submitted,
                // since the widgets are read here and only the track object goes to the executor.
                readFormInto(track);
                displayProgressDialog(getString(R.string.proceso_largo), null, false);
                aplicacion.executor().submit(() -> saveTrackAndClose());
            } else {
                // On cancel, the cover image is cleared only when a pending token is set and the
                // screen was opened with export_end.
                if (aplicacion.settings.pendingToken.length() > 0 && exportEnd) track.setCoverImage(null);
                finishWithTrack(RESULT_CANCELED);
            }
        } else finish();
    }

    /**
     * Runs on the executor: stores the track, exports the waypoints only if their folder was
     * changed, repeats the cover-image rule from the cancel path, then closes with RESULT_OK.
     */
    private void saveTrackAndClose() {
        TrackRepository.save(track);
        if (trackChanged) TrackExporter.exportAll(track.getWaypoints());
        if (aplicacion.settings.pendingToken.length() > 0 && exportEnd) track.setCoverImage(null);
        dismissProgressDialog();
        finishWithTrack(RESULT_OK);
    }

    public final void finishWithTrack(int result) {
        // The launching intent is reused as the result, so its original extras such as track_id go
        // back with the track fields added below.
        Intent res = getIntent();
        res.putExtra("nombre", track.getName());
        res.putExtra("descripcion", track.getDescription());
        res.putExtra("ciudad", track.city);
        res.putExtra("idServer", track.serverId);
        res.putExtra("user", track.user);
        res.putExtra("userid", track.userId);
        res.putExtra("tipo", track.typeId);
        res.putExtra("dificultad", track.difficulty);
        res.putExtra("folder", track.folder);
        // The ibpdata extra is added only when the track has modality data.
        if (track.getModalityData() != null) res.putExtra("ibpdata", track.getModalityData());
        res.putExtra("refresh", refreshResult);
        setResult(result, res);
        finish();
    }

    /**
     * Used by the delete confirmations: passes refreshFlag to TrackRepository.persist and returns
     * result code 666 with only the "refresh" extra.
     */
    public final void finishWithResult(boolean refreshFlag) {
        TrackRepository.persist(track, null, refreshFlag);
        Intent res = new Intent();
        res.putExtra("refresh", refreshResult);
        setResult(666, res);
        finish();
    }

    /*
     * ---------------------------------------------------------------------
     *  Formulario <-> ruta
     * ---------------------------------------------------------------------
     */

    public final void showTrack(Track track) {
        // The field is set first because every following line reads this.track.
        this.track = track;
        nameEdit.setText(track.getName());
        descriptionEdit.setText(this.track.getDescription());
        if (this.track.city != null) cityEdit.setText(this.track.city);
        String[] folders = FolderList.names(false);
        // If no folder name matches, the spinner keeps its current selection.
        for (int i = 0; i < folders.length; i++) if (folders[i].equals(this.track.folder)) { folderSpinner.setSelection(i, true); break; }
        trackTypeSpinner.setSelection(TrackTypes.indexOf(this.track.typeId));
        difficultySpinner.setSelection(this.track.difficulty);
        // The cast binds before the division, so sessionValue 201.5 gives (int) 201, then 201 /
        // 100 = 2 as the spinner position; this inverts the encoding in readFormInto.
        int hrCoef = (int) this.track.sessionValue / 100;
        hrCoefSpinner.setSelection(hrCoef);

        // The photo cover flow is not built in upload mode.
        if (!uploadMode) loadCoverFlow(coverFlow);
        timeButton.setText(DateFormat.getDateTimeInstance().format(this.track.getDate()));

        // Server buttons show only for a track with a positive server id, and the build check
        // below hides them again in the listed builds whatever the id.
        if (this.track.serverId > 0) { deleteOmButton.setVisibility(View.VISIBLE); detailsOmButton.setVisibility(View.VISIBLE); }
        else { deleteOmButton.setVisibility(View.GONE); detailsOmButton.setVisibility(View.GONE); }
        if (AppFlags.freeBuild || AppFlags.noAdsBuild || AppFlags.lite || AppFlags.trialBuild || AppFlags.betaBuild)
        { deleteOmButton.setVisibility(View.GONE); detailsOmButton.setVisibility(View.GONE); }

        // With no waypoints the button is hidden and gets no listener.
        if (this.track.getWaypoints().size() > 0) {
            wptsButton.setOnClickListener(v -> onWaypointsClicked(v));
        } else wptsButton.setVisibility(View.GONE);

        ibpButton.setOnClickListener(v -> onIbpStatsClicked(v));
        if (this.track.getModalityData() == null) { ibpStatsButton.setText(R.string.ibp_stats_up); ibpButton.setVisibility(View.GONE); }
        else { ibpStatsButton.setText(R.string.ibp_stats); ibpButton.setVisibility(View.VISIBLE); }

        // The colour button shows the first waypoint's colour; onColorPicked later applies one
        // colour to all of them.
        if (this.track.getWaypoints().size() > 0) colorPickerButton.setBackgroundColor(((Waypoint) this.track.getWaypoints().get(0)).color);
    }

    /**
     * Copies every form field into the given track; UpdateTrackTask also uses it to keep unsaved
     * edits on a freshly reloaded track.
     */
    public final void readFormInto(Track target) {
        target.setName(nameEdit.getText().toString());
        target.setDescription(descriptionEdit.getText().toString());
        target.city = cityEdit.getText().toString();
        target.difficulty = difficultySpinner.getSelectedItemPosition();
        target.folder = folderSpinner.getSelectedItem().toString();
        target.typeId = TrackTypes.getIdByName(trackTypeSpinner.getSelectedItem().toString());
        int hrCoefNumber = hrCoefSpinner.getSelectedItemPosition();
        // Encodes the coefficient as position * 100 plus the numeric array entry: position 2 with
        // an entry of "0.5" gives 200.5. A non-numeric entry would make parseFloat throw.
        target.sessionValue = hrCoefNumber * 100 + Float.parseFloat(getResources().getStringArray(R.array.entries_list_hr_coef_val)[hrCoefNumber]);
    }

    /*
     * ---------------------------------------------------------------------
     *  CoverFlow de fotos
     * ---------------------------------------------------------------------
     */

    public final void loadCoverFlow(CoverFlow coverFlow) {
        // The adapter gets a copy of the waypoint list, and both size arguments are coverScale *
        // 100.
        CoverFlowAdapter adapter = new CoverFlowAdapter(new ArrayList<>(track.getWaypoints()),
                aplicacion.settings.coverScale * 100f, aplicacion.settings.coverScale * 100f);
        int size = adapter.getCount();
        if (size > 0) {
            coverFlow.setAdapter(adapter);
            // Starts on the second item when there are at least two, otherwise on the first.
            coverFlow.setSelection(size < 2 ? 0 : 1, true);
            setupCoverFlowListeners(coverFlow);
            coverFlow.setVisibility(View.VISIBLE);
        } else coverFlow.setVisibility(View.GONE);
    }

    public final void setupCoverFlowListeners(CoverFlow coverFlow) {
        coverFlow.setOnItemClickListener((adapterView, view, i, l) -> onCoverFlowItemClicked(coverFlow, adapterView, view, i, l));
        coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) { }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    private void onCoverFlowItemClicked(CoverFlow coverFlow, AdapterView<?> adapterView, View view, int position, long id) {
        CoverFlowAdapter adapter = (CoverFlowAdapter) coverFlow.getAdapter();
        Attachment item = adapter.getAttachment(position);
        // The tapped attachment opens itself with this activity as context; a null attachment is
        // ignored.
        if (item != null) item.open(null, this);
    }

    /*
     * ---------------------------------------------------------------------
     *  Acciones disparadas desde la interfaz
     * ---------------------------------------------------------------------
     */

    private void onStatsClicked(View v) { showStats(); }

    public final void showStats() {
        Intent in = new Intent(this, ActivityStats.class);
        // Only the database id is passed; the stats screen works from that id.
        in.putExtra("track", track.dbId);
        startActivity(in);
    }

    /**
     * Option codes map to showActionDialog: 6 is delete, 20 upload and 21 export/share.
     */
    private void onDeleteClicked(View v) { showActionDialog(6); }

    private void onUploadClicked(View v) { showActionDialog(20); }

    private void onShareClicked(View v) { showActionDialog(21); }

    public void onClickColorPicker(final View v) {
        // The picker always starts from white, not from the current waypoint colour.
        ColorPickerDialog dialog = new ColorPickerDialog(this, Color.WHITE);
        dialog.setAlphaEnabled(true);
        dialog.setHexEnabled(true);
        dialog.show();
        // The colour is applied on any dismissal of the picker, and it is read from the dialog at
        // that moment.
        dialog.setOnDismissListener(arg0 -> onColorPicked(dialog, v, arg0));
    }

    private void onColorPicked(ColorPickerDialog dialog, View v, DialogInterface arg0) {
        int color = dialog.getColor();
        v.setBackgroundColor(color);
        // Every waypoint gets the same colour, and the tapped view shows it.
        for (Waypoint wpt : track.getWaypoints()) wpt.color = color;
    }

    public void onClickEdit(View v) {
        Intent in = new Intent(this, ActivityRouteEditor.class);
        in.putExtra("cuadrado", false);
        in.putExtra("track", track.dbId);
        in.putExtra("lat", track.lat);
        in.putExtra("lon", track.lon);
        // Request code 66 is handled in onActivityResult, which forwards an edited track id and
        // closes this screen.
        startActivityForResult(in, 66);
    }

    /**
     * Option 24 opens the simplify dialog and option 18 the altitude dialog.
     */
    public void onClickSimplify(View v) { showActionDialog(24); }

    public void onClickUpdateAlts(View v) { showActionDialog(18); }

    public void onClickIbpStats(View v) {
        if (track.getModalityData() != null) {
            String lan = Locale.getDefault().getLanguage();
            String unit = "m";
            // Distance factors of exactly 0.001 or 1 give metric units "m"; any other factor gives
            // "i".
            if (aplicacion.settings.distanceFactor == 0.001 || aplicacion.settings.distanceFactor == 1f) unit = "m"; else unit = "i";
            // The type comes from the spinner's current selection, not from the stored typeId, so
            // an unsaved type change is already reflected in the link.
            String st = IbpData.buildSuffix(TrackTypes.getIdByName(trackTypeSpinner.getSelectedItem().toString()));
            String urlIndex = String.format(Locale.US, "https://www.ibpindex.com/ibpindex/ibp_analisis_completo.php?REF=%s&LAN=%s&SMD=%s%s",
                    track.getModalityData().ref, lan, unit, st);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlIndex));
            // A failure to start the viewer, for example with no browser installed, is ignored.
            try { startActivity(intent); } catch (Exception e) { }
        } else {
            // Without IBP data the index screen is opened for request 44, whose result is handled
            // in onActivityResult.
            Intent in = new Intent(this, ActivityIbpIndex.class);
            in.putExtra("track_id", track.dbId);
            startActivityForResult(in, 44);
        }
    }

    public void onClickDeleteOM(View v) { deleteFromServer(); }

    public void onClickDetailsOM(View v) { openDownloadTracks(); }

    private void onWaypointsClicked(View v) { startWaypointsActivity(); }

    private void onIbpStatsClicked(View v) { showIbpStats(); }

    public void setTime(final View v) {
        DateTimePicker dp = new DateTimePicker(this, new DateTimePicker.Listener() {
            @Override
            public void onCancel() { }
            @Override
            public void onDateSet(Dialog dialog, Calendar calendarSelected, Date date, int year, String monthFullName, String monthShortName,
                                  int monthNumber, int dayOfMonth, String weekDayFullName, String weekDayShortName, int hour24, int hour12, int min, int sec,
                                  String AM_PM) {
                // A picked date updates the track and the button text together; it is only saved
                // later by the save path.
                if (date != null && track != null) { track.setDate(date); ((Button) v).setText(DateFormat.getDateTimeInstance().format(date)); }
            }
        });
        dp.setTimeEnabled(true);
        // The picker starts from the track's date, or from now if no track is loaded yet.
        if (track != null) dp.setDate(track.getDate()); else dp.setCalendar(Calendar.getInstance());
        dp.show();
    }

    /*
     * ---------------------------------------------------------------------
     *  Dialogos de accion (borrar, exportar, subir...)
     * ---------------------------------------------------------------------
     */

    public final void showActionDialog(int option) {
        // Dispatches on option codes 21, 20, 19, 24, 16, 6 and 18; any other code does nothing.
        if (option == 21) {
            // Any server id above -1 selects the second export list; entries map by position in
            // onExportOptionSelected.
            int resId = (track.serverId > -1) ? R.array.entries_list_export_tracks2 : R.array.entries_list_export_tracks1;
            new ChoiceDialog().build(ActivityRutaCreation.this, (d, which) -> onExportOptionSelected(d, which), resId).show();

        } else if (option == 20) {
            new ChoiceDialog().build(ActivityRutaCreation.this, (d, which) -> onUploadOptionSelected(d, which), R.array.entries_list_track_upload).show();

        } else if (option == 19) {
            final ProgressFormDialog pfd = ProgressFormDialog.create(R.layout.upload_om, true, true, true);
            // Confirming stores the chosen privacy and then writes the form into the track.
            pfd.setPositiveAction(() -> savePrivacyAndRecalc(pfd));
            pfd.setViewInitializer(arg1 -> fillUploadView(arg1));
            pfd.show(getSupportFragmentManager(), "creator", true);

        } else if (option == 24) {
            showSimplifyDialog();

        } else if (option == 16) {
            final ConfirmDialog builder = ConfirmDialog.create(getString(R.string.confirma_borrado_wpts), true);
            builder.setOnConfirm(() -> onConfirmDeleteWpts());
            builder.setOnCancel(() -> onCancelDeleteWpts());
            builder.show(getSupportFragmentManager(), "creator", true);

        } else if (option == 6) {
            // Confirming may open option 16 to ask about the waypoints as well, see
            // onConfirmDeleteTrack.
            final ConfirmDialog builder = ConfirmDialog.create(getString(R.string.confirma_borrado), true);
            builder.setOnConfirm(() -> onConfirmDeleteTrack());
            builder.show(getSupportFragmentManager(), "creator", true);

        } else if (option == 18) {
            final ProgressFormDialog dialog = ProgressFormDialog.create(R.layout.dialog_altitude2, true, true, true);
            dialog.setViewInitializer(arg0 -> {
                final CheckBox cb_1 = (CheckBox) arg0.findViewById(R.id.rb_dem);
                final CheckBox cb_5 = (CheckBox) arg0.findViewById(R.id.rb_alternative);
                final CheckBox cb_6 = (CheckBox) arg0.findViewById(R.id.rb_filter);
                // DEM y alternativa se excluyen; si no queda ninguno marcado se activa el filtro
                cb_1.setOnCheckedChangeListener((arg1, b) -> {
                    if (b) cb_5.setChecked(false);
                    else if (!cb_6.isChecked() && !cb_5.isChecked()) cb_6.setChecked(true);
                });
                cb_5.setOnCheckedChangeListener((arg1, b) -> {
                    if (b) cb_1.setChecked(false);
                    else if (!cb_6.isChecked() && !cb_1.isChecked()) cb_6.setChecked(true);
                });
            });
            // The altitude settings are read from the dialog only when it is confirmed.
            dialog.setPositiveAction(() -> applyAltitudeUpdate(dialog));
            dialog.show(getSupportFragmentManager(), "creator", true);
        }
    }

    /**
     * Positions must match the entries of the export list: 0 to 5 are passed unchanged to
     * TrackActions.perform, 6 opens capture stats and 7 shares by server id.
     */
    private void onExportOptionSelected(DialogInterface d, int which) {
        switch (which) {
            case 0: case 1: case 2: case 3: case 4: case 5:
                TrackActions.perform(track.dbId, which); break;
            case 6: {
                Intent in = new Intent(this, ActivityCaptureStats.class);
                in.putExtra("track", track.dbId);
                startActivity(in);
                break;
            }
            case 7: TrackActions.share(ActivityRutaCreation.this, track.serverId); break;
        }
    }

    /**
     * Each position opens one upload service; positions 1 and 4 use the same activity, with 4
     * adding the velohero flag. All use request 666, whose result may store a strava_id.
     */
    private void onUploadOptionSelected(DialogInterface d, int selected) {
        Intent intent = null;
        switch (selected) {
            case 0: intent = new Intent(this, ActivityMapMyTracks.class); break;
            case 1: intent = new Intent(this, ActivityTrainingstagebuch.class); break;
            case 2: intent = new Intent(this, ActivityWikiRutas.class); break;
            case 3: intent = new Intent(this, ActivityOsm2.class);
                intent.putExtra("descr", track.getDescription()); break;
            case 4: intent = new Intent(this, ActivityTrainingstagebuch.class);
                intent.putExtra("velohero", true); break;
            case 5: intent = new Intent(this, ActivityStrava.class);
                intent.putExtra("title", track.getName());
                intent.putExtra("descr", track.getDescription()); break;
            case 6: intent = new Intent(this, ActivityGoogleFit.class);
                intent.putExtra("title", track.getName());
                intent.putExtra("descr", track.getDescription()); break;
        }
        if (intent != null) {
            intent.putExtra("track_id", track.dbId);
            startActivityForResult(intent, 666);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its two buttons.
     */
    public final void showSimplifyDialog() {
        View view = View.inflate(this, R.layout.simplify, null);
        new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                .setView(view)
                .setPositiveButton(R.string.aceptar, (arg0, arg1) -> onEditTextConfirmed(view, arg0, arg1))
                .setNegativeButton(R.string.cancel, (arg0, arg1) -> onEditTextCancelled(view, arg0, arg1))
                .setCancelable(false).create().show();
    }

    /**
     * Expects a whole positive number. With 10 entered and the save box checked, the task gets
     * (dbId, 0, 0, 0, 0, 1, 1, 10), so only the simplify step runs, with 10, and the result is
     * also sent to the server.
     */
    private void onEditTextConfirmed(View mainView, DialogInterface dialog, int which) {
        UpdateTrackTask task = new UpdateTrackTask(this);
        final EditText et = (EditText) mainView.findViewById(R.id.editText);
        long distance;
        try {
            distance = Long.parseLong(et.getText().toString());
            if (distance <= 0) throw new RuntimeException("");
        } catch (Exception e) { safeToast(R.string.wrong_value); return; }
        CheckBox cb_save = (CheckBox) mainView.findViewById(R.id.checkBox1);
        boolean save = cb_save.isChecked();
        task.execute(track.dbId, 0L, 0L, 0L, 0L, save ? 1L : 0L, 1l, distance);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    private void onEditTextCancelled(View mainView, DialogInterface dialog, int which) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(mainView.findViewById(R.id.editText).getWindowToken(), 0);
    }

    /**
     * Looks for at least one image attachment on any waypoint; the labelled break leaves both
     * loops at the first match.
     */
    private void fillUploadView(View root) {
        CheckBox cbFotos = (CheckBox) root.findViewById(R.id.cb_up_fotos);
        boolean photos = false;
        search:
        for (Waypoint leg : track.getWaypoints())
            for (Attachment att : leg.getOverlays())
                if (att.kind.equals(Attachment.Kind.IMAGEN)) { photos = true; break search; }
        // The photo option is offered only for a track that has images, and it starts from the
        // current uploadPhotos value.
        cbFotos.setVisibility(photos ? View.VISIBLE : View.GONE);
        cbFotos.setChecked(uploadPhotos);
        Spinner spPri = (Spinner) root.findViewById(R.id.sp_pripub);
        spPri.setSelection(publishPrivacyIndex);
    }

    /**
     * Keeps the privacy position for later calls before the form is written into the track.
     */
    private void savePrivacyAndRecalc(ProgressFormDialog box) {
        Spinner privacy = (Spinner) box.findView(R.id.sp_pripub);
        publishPrivacyIndex = privacy.getSelectedItemPosition();
        saveFormAndApply();
    }

    /**
     * Same copying as readFormInto except that sessionValue is left untouched.
     */
    public final void saveFormAndApply() {
        track.setName(nameEdit.getText().toString());
        track.setDescription(descriptionEdit.getText().toString());
        track.city = cityEdit.getText().toString();
        track.difficulty = difficultySpinner.getSelectedItemPosition();
        track.folder = folderSpinner.getSelectedItem().toString();
        String tipo = trackTypeSpinner.getSelectedItem().toString();
        track.typeId = TrackTypes.getIdByName(tipo);
        applyTrackOptions(uploadPhotos, publishPrivacyIndex);
    }

    public final void startWaypointsActivity() {
        // useWaypointsV2 chooses the waypoint screen. lat and lon come from the launching intent
        // and default to 0.
        Intent i = new Intent(this, aplicacion.settings.useWaypointsV2 ? ActivityWaypoints2.class : ActivityWaypoints.class);
        // Request code 1 is handled in onActivityResult, which forwards selected waypoints or
        // routes.
        i.putExtra("track", track.dbId);
        i.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
        i.putExtra("lon", getIntent().getDoubleExtra("lon", 0));
        startActivityForResult(i, 1);
    }

    public final void showIbpStats() {
        IbpData data = track.getModalityData();
        if (data != null) {
            StringBuilder bf = new StringBuilder();
            // The type name is looked up from the stored typeId and then turned back into a code
            // with the same data object.
            int code = data.codeOf(data.nameOf(track.typeId));
            bf.append(getString(R.string.text_ibp, code, data.nameOf(track.typeId))).append("\n");
            // A missing summary leaves only the heading line in the dialog.
            bf.append((data.summary != null) ? data.summary.text() : "");
            ConfirmDialog.create(bf.toString(), false).show(getSupportFragmentManager(), "ibp", true);
        }
    }

    public final void openDownloadTracks() {
        // Only a track with a positive server id has server details to open.
        if (track.serverId > 0) {
            Intent in = new Intent(this, ActivityDownloadTracks.class);
            in.putExtra("idTrack", track.serverId);
            startActivityForResult(in, 2);
        }
    }

    /**
     * The confirm or decline answer about waypoints becomes the refreshFlag passed to
     * TrackRepository.persist.
     */
    private void onConfirmDeleteWpts() { finishWithResult(true); }

    private void onCancelDeleteWpts() { finishWithResult(false); }

    private void onConfirmDeleteTrack() {
        // Asks about waypoints only when the track has a waypoint folder; otherwise it finishes at
        // once with refreshFlag true.
        if (track.getWptsFolder() != null) showActionDialog(16); else finishWithResult(true);
    }

    private void applyAltitudeUpdate(final ProgressFormDialog dialog) {
        final View dialogLayout = dialog.getContentView();
        CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkBox1);
        CheckBox cb_dem = (CheckBox) dialogLayout.findViewById(R.id.rb_dem);
        CheckBox cb_altAverage = (CheckBox) dialogLayout.findViewById(R.id.rb_alternative);
        CheckBox cb_avg = (CheckBox) dialogLayout.findViewById(R.id.rb_filter);
        Spinner spinner = (Spinner) dialogLayout.findViewById(R.id.sp_filter);
        boolean flagDem = cb_dem.isChecked();
        boolean flagAltAverage = cb_altAverage.isChecked();
        boolean flagAvg = cb_avg.isChecked();
        boolean flagSave = checkBox.isChecked();
        // The window size is the spinner's text read as a long, so its entries must be plain
        // integers.
        long winSize = Long.parseLong(spinner.getSelectedItem().toString());
        final UpdateTrackTask task = new UpdateTrackTask(this);
        // Layout used by UpdateTrackTask: 0 id, 1 DEM, 2 alternative, 3 filter, 4 window size, 5
        // save to server, 6 simplify, 7 simplify distance. Simplify is off here.
        task.execute(track.dbId, flagDem ? 1l : 0l, flagAltAverage ? 1l : 0l, flagAvg ? 1l : 0l, winSize, flagSave ? 1l : 0l, 0L, 0L);
        // Cancelling the progress dialog cancels the task; doInBackground checks this only before
        // saving.
        displayProgressDialog(getString(R.string.proceso_largo), di -> task.cancel(true), false);
    }

    /*
     * ---------------------------------------------------------------------
     *  Borrado remoto
     * ---------------------------------------------------------------------
     */

    public final void deleteFromServer() {
        // Only a track stored on the server can be deleted there; otherwise nothing happens.
        if (track.serverId > 0) {
            displayProgressDialog(this.getString(R.string.conectando_), this::onDeleteCancelled, false);
            RideSummary account = aplicacion.getSession();
            // Set before the request so manageHandlerMessage knows the reply is not an upload
            // reply.
            pendingAction = PendingAction.DELETE;
            uploader.deleteTrack(account.title, account.notes, String.valueOf(track.serverId), Locale.getDefault().getLanguage());
        }
    }

    private void onDeleteCancelled(DialogInterface d) {
        aplicacion.showToast(R.string.noconectando_, 1);
        // The request is cancelled and pendingAction reset, so the screen no longer waits for a
        // reply.
        uploader.cancel();
        pendingAction = PendingAction.NONE;
    }

    /*
     * ---------------------------------------------------------------------
     *  Resultados de actividades y de handler
     * ---------------------------------------------------------------------
     */

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case 666:
                if (resultCode == RESULT_OK && data != null) {
                    // A missing strava_id gives -1 and is ignored; zero and positive ids are
                    // stored.
                    long idServer = data.getLongExtra("strava_id", -1l);
                    if (idServer >= 0) track.stravaId = idServer;
                }
                break;
            case 44:
                if (resultCode == RESULT_OK && data != null) {
                    IbpData ibpData = (IbpData) data.getSerializableExtra("ibpdata");
                    // Needs a returned trip and a loaded track; otherwise an upload error toast is
                    // shown.
                    if (ibpData != null && ibpData.trip != null && track != null) {
                        track.setIbpData(ibpData);
                        // The buttons are recomputed because setIbpData may still leave the track
                        // without modality data.
                        if (track.getModalityData() == null) {
                            ibpStatsButton.setText(R.string.ibp_stats_up);
                            ibpButton.setVisibility(View.GONE);
                        } else {
                            ibpStatsButton.setText(R.string.ibp_stats);
                            ibpButton.setVisibility(View.VISIBLE);
                        }
                        showIbpStats();
                    } else safeToast(R.string.error_subiendo_trip, MessageKind.ERROR);
                }
                break;
            case 66:
                // A valid edited track id from the route editor is forwarded with result 222 and
                // this screen closes.
                if (resultCode == RESULT_OK && data != null && data.getLongExtra("tk_id", -1l) > -1) {
                    setResult(222, data);
                    finish();
                }
                break;
            case 888: {
                // Request 888 does nothing unless the pro tracks flag is set.
                if (!AppFlags.proTracks) break;
                displayProgressDialog(getString(R.string.generando_mapdb), null, false);
                final MapDbBuilder mapDbBuilder = new MapDbBuilder();
                mapDbBuilder.build(ActivityRutaCreation.this, () -> onMapDbGenerated(mapDbBuilder));
                break;
            }
            case 1: {
                // Both checks below are independent: a result with a non-empty array of the
                // expected kind is forwarded unchanged and closes this screen.
                if (resultCode == 636 && data != null) {
                    long[] wpts = data.getLongArrayExtra("wpts");
                    if (wpts != null && wpts.length > 0) {
                        setResult(636, data);
                        finish();
                    }
                }
                if ((resultCode == 686 || resultCode == 575) && data != null) {
                    long[] webRoute = data.getLongArrayExtra("ruta");
                    if (webRoute != null && webRoute.length > 0) {
                        setResult(resultCode, data);
                        finish();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        // The upload branch resets pendingAction first, so a later message goes to the delete
        // branch.
        if (pendingAction == PendingAction.UPLOAD) {
            pendingAction = PendingAction.NONE;
            String fromJSON = msg.getData().getString("RESPONSE");
            UploadResponseParser parser = new UploadResponseParser();
            UploadResponseParser.Result upload = null;
            boolean errorParsing = false;
            try { upload = parser.parseError(fromJSON); } catch (Exception ex) { errorParsing = true; }

            dismissProgressDialog();
            // A reply that fails to parse or parses to null cancels the client, shows a failure
            // and closes in upload mode.
            if (errorParsing || upload == null) {
                uploader.cancel();
                aplicacion.showMessage(R.string.om_uploaded_track_ko, 1, MessageKind.ERROR);
                if (uploadMode) finish();
                return;
            }
            if (upload.errorCode == 0) {
                // Success stores the server id and the session user on the track and saves that
                // server info at once.
                track.serverId = upload.trackId;
                aplicacion.showMessage(R.string.om_uploaded_track_ok, 1, MessageKind.SUCCESS);
                RideSummary userAccount = aplicacion.getSession();
                track.user = userAccount.title;
                track.userId = userAccount.startTime;
                TrackRepository.saveServerInfo(track);
                if (uploadMode) finish(); else {
                    deleteOmButton.setVisibility(View.VISIBLE);
                    detailsOmButton.setVisibility(View.VISIBLE);
                }
            } else {
                String[] errors = getResources().getStringArray(R.array.mt_errors);
                // Error codes index the mt_errors list: code 3 with five entries shows errors[3],
                // while code 7 falls back to the generic failure message.
                if (upload.errorCode < errors.length) aplicacion.showMessage(errors[upload.errorCode], 1, MessageKind.ERROR);
                else aplicacion.showMessage(R.string.om_uploaded_track_ko, 1, MessageKind.ERROR);
                if (uploadMode) finish();
            }
        } else {
            // Any reply outside the upload branch is read as a delete reply.
            pendingAction = PendingAction.NONE;
            String fromJSON = msg.getData().getString("RESPONSE");
            ErrorResponseParser parser = new ErrorResponseParser();
            ErrorResponseParser.ErrorResult deleteResult;
            dismissProgressDialog();
            // An unparsable reply shows a fatal-error toast and leaves the track unchanged.
            try { deleteResult = parser.parseError(fromJSON); } catch (Exception ex) { safeToast(R.string.error_irrecuperable2, MessageKind.ERROR); return; }
            if (deleteResult.error != 0) {
                String[] errors = getResources().getStringArray(R.array.mt_errors);
                // An error code beyond the list's length shows nothing.
                if (deleteResult.error < errors.length) safeToast(errors[deleteResult.error], MessageKind.ERROR);
            } else {
                // Success unlinks the track from the server, saves that state and hides the server
                // buttons.
                track.serverId = -1;
                track.user = null;
                TrackRepository.saveServerInfo(track);
                deleteOmButton.setVisibility(View.GONE);
                detailsOmButton.setVisibility(View.GONE);
            }
        }
    }

    public final void applyTrackOptions(boolean uploadPhotos, int privIndex) {
    }

    /*
     * ---------------------------------------------------------------------
     *  Mapas offline (MapDB)
     * ---------------------------------------------------------------------
     */

    private void onMapDbGenerated(MapDbBuilder builder) {
        // The generated map is registered and the UI refreshed before the progress dialog is
        // dismissed.
        Aplicacion.instance.setMapDb(builder);
        Aplicacion.instance.ui.refresh(1);
        // The dismissal is posted to the UI thread and skipped if the activity has gone.
        runOnUiThread(() -> dismissProgressIfAlive());
    }

    private void dismissProgressIfAlive() {
        if (!destroyed && !isFinishing()) dismissProgressDialog();
    }

    /*
     * ---------------------------------------------------------------------
     *  Preferencias
     * ---------------------------------------------------------------------
     */

    private void saveShowTrackPref(CompoundButton buttonView, boolean isChecked) {
        AppSettings config = aplicacion.settings;
        config.showTrackDetails = isChecked;
        // The value is set in memory first, then written to the profile preferences with apply,
        // which does not wait for the write.
        ProfileUtils.getProfilePrefs(config.profileName)
                .edit().putBoolean("show_track_d", isChecked).apply();
    }

    /*
     * ---------------------------------------------------------------------
     *  Tarea de actualizacion de altitudes / filtrado
     * ---------------------------------------------------------------------
     */

    public static class UpdateTrackTask extends AsyncTask<Long, Void, Track> {

        /**
         * A weak reference lets the activity be collected while the task runs; onPostExecute
         * checks it for null before use.
         */
        public final WeakReference<ActivityRutaCreation> ref;
        /**
         * Written in doInBackground from the save flag and read in onPostExecute to decide whether
         * the name is sanitized.
         */
        public boolean upload;

        public UpdateTrackTask(ActivityRutaCreation activity) { ref = new WeakReference<>(activity); }

        @Override
        public Track doInBackground(Long... flags) {
            final Long mode6 = flags[5];
            upload = mode6 > 0;
            // Reloads the track by id rather than using the activity's object; a missing track
            // leaves changed false and gives a null result.
            Track local = TrackRepository.load(flags[0], false, true, true, false);
            boolean changed = false;
            if (local != null) {
                // Simplification runs before the altitude steps, so any later step works on the
                // simplified points.
                if (flags[6]>0 ){
                    int meters = flags[7].intValue();
                    local = TrackEditor.simplify(local, meters);
                    changed = true;
                }
                if (flags[1] > 0) {
                    // changed takes the return value of applyDem, replacing any earlier value;
                    // without altitude data an error message is shown and changed keeps its value.
                    if (TrackEditor.hasAltitude(local)) changed = TrackEditor.applyDem(local, true, true);
                    else Aplicacion.instance.showMessage(R.string.err_dem, 1, MessageKind.ERROR);
                }
                if (flags[2] > 0) changed = TrackEditor.applyAlternative(local, true, true, true);
                if (flags[3] > 0) {
                    // The filter always counts as a change, using flags[4] as its window size.
                    TrackEditor.applyFilter(local, flags[4].intValue());
                    changed = true;
                }
            }
            // An unchanged or cancelled run returns null, which onPostExecute reports as a failed
            // update.
            if (changed && !isCancelled()) {
                local.accumulateSegments();
                // The server save happens only when requested, while the local copy is always
                // saved.
                if (upload) TrackRepository.saveToServer(local, true);
                TrackRepository.saveCopy(local);
                return local;
            }
            return null;
        }

        @Override
        public void onPostExecute(Track track) {
            final ActivityRutaCreation activity = ref.get();
            // A collected or finishing activity gets no UI update.
            if (activity == null || activity.isFinishing()) return;
            activity.dismissProgressDialog();
            if (track != null) {
                activity.refreshResult = true;
                activity.safeToast(R.string.track_update_ok, MessageKind.SUCCESS);
                // The form is copied into the reloaded track so unsaved edits survive the
                // following showTrack; the name is sanitized only when nothing was sent to the
                // server.
                activity.readFormInto(track);
                if (!upload) track.setName(NameSanitizer.sanitize(track.getName()));
                activity.showTrack(track);
            } else activity.safeToast(R.string.track_update_ko, MessageKind.ERROR);
        }
    }

}
