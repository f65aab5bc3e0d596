/*
 * Picks one of three modes from the intent extras, fills the form from a Waypoint and, on accept,
 * reads the fields back into that same object. In hand-back mode the result travels through the
 * application extras. Otherwise the waypoint is saved or updated on the worker pool and its id is
 * returned. Loading and storing run off the UI thread behind a progress dialog, and their
 * callbacks do nothing if the screen has already gone. Type, date and attachments are held apart
 * while editing and only reach the waypoint in readForm.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nortanex.amazingspinner.AmazingSpinner;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmapsIGN.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.AttachmentListManager;
import unnamed.DateTimePickerDialog;
import unnamed.DropdownController;
import unnamed.IconUtil;
import unnamed.ListDialogBuilder;
import unnamed.MediaOpener;
import unnamed.ProfileUtils;
import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.WaypointIcon;
import unnamed.WaypointTypeDialog;
import unnamed.WptFolders;

/**
 * The waypoint editor: name, type, folder, description, position, altitude, date and attachments
 * (photos, audio, video, texts, filled forms).
 * <p>
 * Extras: "poi_id" edits a stored waypoint ("isCache" when it is a geocache, whose type stays);
 * "notsave" edits the Waypoint handed over as the application extra "wpt_to_edit" and hands the
 * edited copy back as "wpt_mod" without storing it; otherwise a new waypoint is created at
 * "lat"/"lon" (and "alt" when known), linked to the track "track_id", named after "index".
 * A stored waypoint comes back as "wpt_id" in the result.
 */
public class ActivityWptCreation extends MiSherlockFragmentActivity implements WaypointTypeDialog.OnWaypointSelectedListener {

    public EditText nameText, descrText, latText, lonText, altText;
    public Button typeButton, dateButton;
    public DropdownController folderSpinner;
    public AttachmentListManager mediaAttacher;
    /**
     * The waypoint being edited. It stays null until a stored one has loaded, and save does
     * nothing while it is null.
     */
    public Waypoint waypoint;
    /**
     * isNew makes store save rather than update; noSave skips storing; isCache disables the type
     * button.
     */
    public boolean isNew, noSave, isCache;
    /**
     * Pending date and type; the waypoint receives them only in readForm, so cancelling leaves it
     * unchanged.
     */
    public Date date;
    public int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any view is set up when the app is not started.
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.wpt_creation);
        setActionBarNoBack(getString(R.string.wc_title));

        nameText = findViewById(R.id.Et_nombre);
        descrText = findViewById(R.id.Et_descr);
        latText = findViewById(R.id.Et_lat);
        lonText = findViewById(R.id.Et_lon);
        altText = findViewById(R.id.Et_alt);
        typeButton = findViewById(R.id.Sp_TipoWpt);
        typeButton.setOnClickListener(v -> WaypointTypeDialog.showTypeDialog(getSupportFragmentManager(), "wpts", true));
        dateButton = findViewById(R.id.Bt_date);
        dateButton.setOnClickListener(this::pickDate);
        // Starts at index 0; showWaypoint later selects the waypoint's own folder.
        folderSpinner = new DropdownController((AmazingSpinner) findViewById(R.id.Sp_folder), WptFolders.getFolderNames(), 0);
        mediaAttacher = new AttachmentListManager(this);
        findViewById(R.id.Bt_audio).setOnClickListener(v -> mediaAttacher.onClickAddAudio(v));
        findViewById(R.id.Bt_photo).setOnClickListener(v -> mediaAttacher.onClickAddPhoto(v));
        findViewById(R.id.Bt_video).setOnClickListener(v -> mediaAttacher.onClickAddVideo(v));
        // A text attachment starts empty.
        findViewById(R.id.Bt_text).setOnClickListener(v -> mediaAttacher.showTextDialog(new MediaOpener(MediaOpener.MediaType.TEXTO, "", 0)));
        findViewById(R.id.Bt_form).setOnClickListener(v -> chooseForm());

        Intent intent = getIntent();
        noSave = intent.getBooleanExtra("notsave", false);
        isCache = intent.getBooleanExtra("isCache", false);
        // -1 means no stored waypoint. notsave is tested first, so it wins when both extras are
        // given.
        long poiId = intent.getLongExtra("poi_id", -1);
        if (noSave) {
            // Taken out of the application extras, so it can be handed over once only; anything
            // but a Waypoint closes the screen.
            Object o = aplicacion.removeExtra("wpt_to_edit");
            if (!(o instanceof Waypoint)) {
                finish();
                return;
            }
            // The copy is edited, so the caller can still tell the original from the result.
            showWaypoint(((Waypoint) o).clone());
        } else if (poiId > -1) {
            displayProgressDialog(getString(R.string.proceso_largo), null, false);
            aplicacion.getWorkerPool().execute(() -> {
                // Looked up on the worker pool; the result is handed to the UI thread.
                Waypoint w = TrackRepository.findById(poiId, true);
                runOnUiThread(() -> onWaypointLoaded(w));
            });
        } else {
            isNew = true;
            showWaypoint(newWaypoint(intent));
        }
    }

    /**
     * A new waypoint at the intent's position, of the default type, named with the default text
     * and the index the caller gives (its number in the track).
     */
    public Waypoint newWaypoint(Intent intent) {
        // A missing position gives 0,0 and a missing altitude gives 0.
        double lat = intent.getDoubleExtra("lat", 0);
        double lon = intent.getDoubleExtra("lon", 0);
        float alt = intent.getFloatExtra("alt", 0f);
        int index = intent.getIntExtra("index", -1);
        String name = aplicacion.settings.useDefaultWaypointText && aplicacion.settings.defaultWaypointText != null
                ? aplicacion.settings.defaultWaypointText : "";
        // An index of 0, or the missing -1, adds nothing; default text "WP" with index 3 gives
        // "WP3".
        if (index > 0) name += index;
        Waypoint w = new Waypoint(null, 0, 0, lon, lat, alt, new Date(), aplicacion.settings.defaultWaypointType, name, "");
        // -1 when no track is given, which store treats as not linked to any track.
        w.trackId = intent.getLongExtra("track_id", -1);
        w.setFolder(WptFolders.getDefaultFolder("_w"));
        return w;
    }

    public final void onWaypointLoaded(Waypoint w) {
        // The load may finish after the screen has closed; then nothing is shown.
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        if (w == null) {
            safeToast(R.string.wc_not_found, 3);
            finish();
            return;
        }
        showWaypoint(w);
    }

    public void showWaypoint(Waypoint w) {
        waypoint = w;
        type = w.type;
        date = w.date;
        nameText.setText(w.getName());
        descrText.setText(w.getDescription());
        // Locale.US keeps a dot as the decimal separator, which readForm parses back; six decimals
        // for the position, one for the altitude.
        latText.setText(String.format(Locale.US, "%.6f", w.latitude));
        lonText.setText(String.format(Locale.US, "%.6f", w.longitude));
        altText.setText(String.format(Locale.US, "%.1f", w.altitude));
        typeButton.setText(Waypoint.getTypeRegistry().getTypeById(type).name);
        // A geocache keeps its type.
        typeButton.setEnabled(!isCache);
        dateButton.setText(date != null ? DateFormat.getDateTimeInstance().format(date) : "");
        // Maps the waypoint's folder id to its index in the id list, the same list readForm
        // indexes with the selected position.
        int folder = Arrays.asList(WptFolders.getFolderIds()).indexOf(WptFolders.validFolder(w.folder));
        folderSpinner.setSelection(folder);
        mediaAttacher.setItems(w.getOverlays());
    }

    @Override
    public void onWaypointSelected(WaypointIcon selected) {
        // Only the pending type changes here; the waypoint gets it in readForm.
        type = selected.iconIndex;
        typeButton.setText(selected.name);
    }

    public void pickDate(View view) {
        DateTimePickerDialog dialog = new DateTimePickerDialog(this, new DateTimePickerDialog.DateTimeListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onDateTimeSet(Dialog d, Calendar calendar, Date picked, int year, String month, String day, int weekDay, int hour, String minutes, String seconds, int hourOfDay, int min, int month1, int dayOfMonth, String tzi) {
                // A null date leaves the previous one in place.
                if (picked != null) {
                    date = picked;
                    dateButton.setText(DateFormat.getDateTimeInstance().format(date));
                }
            }
        });
        dialog.setIs24Hour(true);
        Calendar c = Calendar.getInstance();
        // The picker opens at the pending date, or at now when there is none.
        if (date != null) c.setTime(date);
        dialog.setCalendar(c);
        dialog.show();
    }

    public void chooseForm() {
        ArrayList<WaypointIcon> forms = FormManager.getFormsAsWptType();
        // With no forms defined, a toast is shown instead of an empty list.
        if (forms.isEmpty()) {
            safeToast(R.string.no_forms, 3);
            return;
        }
        String[] names = new String[forms.size()];
        for (int i = 0; i < names.length; i++) names[i] = forms.get(i).name;
        new ListDialogBuilder().showItems(this, (d, which) -> {
            Intent i = new Intent(this, ActivityForm.class);
            // Request code 989 is how onActivityResult tells a form result from the media results.
            i.putExtra("form", forms.get(which).getRemoteUrl());
            i.putExtra("test", false);
            i.putExtra("title", forms.get(which).name);
            startActivityForResult(i, 989);
        }, names, getString(R.string.sel_form));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 989) {
            // A filled form becomes a FORM attachment; with "add_as_kv" its fields also become
            // key-value entries.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String content = data.getStringExtra("data");
                if (content != null && !content.isEmpty()) {
                    // The key-value option is read from the active profile's preferences.
                    boolean addAsKv = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).getBoolean("add_as_kv", false);
                    mediaAttacher.addItem(new MediaOpener(MediaOpener.MediaType.FORM, content, 0), data.getBundleExtra("bundle"), addAsKv);
                }
            }
        } else if (waypoint != null) {
            // Other request codes go to the attacher for photo, audio and video results, but only
            // once a waypoint is shown.
            mediaAttacher.onActivityResult(requestCode, data, waypoint);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the ones onOptionsItemSelected tests.
        menu.add(0, 1, 0, R.string.cancel).setIcon(IconUtil.getIcon(R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, R.string.aceptar).setIcon(IconUtil.getIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow counts as cancel.
        if (item.getItemId() == 1 || item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        } else if (item.getItemId() == 2) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the form into the waypoint. Returns false (and says why) when the position is not a
     * valid latitude/longitude or the altitude is not a number.
     */
    public boolean readForm() {
        double lat, lon;
        float alt;
        try {
            // A comma is accepted as the decimal separator, so "40,5" is read as 40.5.
            lat = Double.parseDouble(latText.getText().toString().trim().replace(',', '.'));
            lon = Double.parseDouble(lonText.getText().toString().trim().replace(',', '.'));
            String a = altText.getText().toString().trim().replace(',', '.');
            // An empty altitude field means 0.
            alt = a.isEmpty() ? 0f : Float.parseFloat(a);
        } catch (NumberFormatException e) {
            safeToast(R.string.wc_bad_coords, 3);
            return false;
        }
        // parseDouble also accepts "NaN" and "Infinity"; NaN fails the first tests and infinity
        // the range tests. 90 and -180 pass, while 90.1 or -180.5 are refused.
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            safeToast(R.string.wc_bad_coords, 3);
            return false;
        }
        waypoint.latitude = lat;
        waypoint.longitude = lon;
        waypoint.altitude = alt;
        waypoint.setName(nameText.getText().toString().trim());
        waypoint.setDescription(descrText.getText().toString());
        waypoint.type = type;
        waypoint.date = date;
        // The folder id at the selected spinner position.
        waypoint.setFolder(WptFolders.getFolderIds()[folderSpinner.getSelectedIndex()]);
        // Copied into a new list before it is set on the waypoint.
        waypoint.setOverlays(new ArrayList<>(mediaAttacher.getItems()));
        waypoint.bitmap = null;
        return true;
    }

    public void save() {
        // Nothing is stored until a waypoint is present and the form reads cleanly; on bad input
        // the screen stays open so the user can correct it.
        if (waypoint == null || !readForm()) return;
        if (noSave) {
            // The edited copy goes back through the application extras, not the result intent.
            aplicacion.putExtra("wpt_mod", waypoint);
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // Captured so the worker and onSaved use this object even if the field changes meanwhile.
        final Waypoint w = waypoint;
        aplicacion.getWorkerPool().execute(() -> {
            store(w, isNew);
            runOnUiThread(() -> onSaved(w));
        });
    }

    /**
     * Runs on a worker thread. A new waypoint of the track being recorded joins that track too.
     */
    public static void store(Waypoint w, boolean isNew) {
        if (isNew) {
            TrackLogger logger = TrackLogger.getInstance();
            Track current = logger != null ? logger.getCurrentTrack() : null;
            // Only when its track_id equals the id of the track now being recorded does the
            // waypoint join that track.
            if (current != null && w.trackId > -1 && current.dbId == w.trackId) {
                current.addWaypoint(w, true);
                w.markerType = Waypoint.OVERLAY.EDITABLE;
            }
            TrackRepository.save(w);
        } else {
            // An existing waypoint is updated in place instead of being saved as new.
            TrackRepository.update(w);
        }
    }

    public final void onSaved(Waypoint w) {
        // Skipped if the screen closed during the save, so no result is set then.
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        Intent result = new Intent();
        // w.id is read after store has run on the worker, so it reflects any change store made.
        result.putExtra("wpt_id", w.id);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
