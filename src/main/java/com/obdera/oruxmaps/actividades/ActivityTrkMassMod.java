/*
 * Lets the user change several stored tracks at once. onCreate reads a long array of track ids
 * from the launching intent. It wires each text field and dropdown so that using it ticks its
 * checkbox, then loads the tracks on the worker pool, and onTracksLoaded keeps them on the UI
 * thread. Accepting the confirmation dialog queues applyToTracks on the worker pool. That method
 * writes only the ticked properties into every loaded track, saves them in one update and closes
 * the screen. The track list has to be loaded before the apply step runs, because applyToTracks
 * iterates it.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;
import java.util.Date;

import unnamed.DateTimePickerDialog;
import unnamed.DropdownController;
import unnamed.IconUtil;
import unnamed.MessageDialogFragment;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackTypes;
import unnamed.WptFolders;

public class ActivityTrkMassMod extends MiSherlockFragmentActivity {

    public EditText descriptionField;
    public CheckBox trackTypeCheck;
    public CheckBox descriptionCheck;
    public CheckBox folderCheck;
    public CheckBox dateCheck;
    public CheckBox cityCheck;
    public CheckBox difficultyCheck;
    public CheckBox intensityCheck;
    public EditText cityField;
    public DropdownController difficultySpinner;
    public DropdownController intensitySpinner;
    public DropdownController folderSpinner;
    public DropdownController trackTypeSpinner;
    /**
     * Tracks loaded for the ids in the intent. Only onTracksLoaded sets it, on the UI thread, and
     * applyToTracks reads it on a worker thread.
     */
    public ArrayList tracks;

    /**
     * Set only by setTime. It stays null until a date is picked, and while it is null
     * applyToTracks leaves dates unchanged even if the date box is ticked.
     */
    public Date date;

    private void showHelp() {
        MessageDialogFragment f = MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.mass_mod_h,false);
        f.showDialog(getSupportFragmentManager(),"creator",true);
    }


    /**
     * Shows a progress dialog, then does the database read off the UI thread. readTracks dismisses
     * the dialog and passes the result back through onTracksLoaded.
     */
    public final void loadTracks(final long[] ids){
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        Runnable r = () -> readTracks(ids);
        aplicacion.getWorkerPool().submit(r);
    }

    /**
     * Runs on the UI thread and ignores the result if the activity is already destroyed or
     * finishing. When none of the ids matched a track the screen closes, so an empty list is never
     * stored.
     */
    public final void onTracksLoaded(ArrayList list){
        if(destroyed || isFinishing()) return;
        if(list.isEmpty()){
            finish();
            return;
        }
        this.tracks = list;
    }

    /**
     * Worker-thread half of loadTracks. The list is posted back with runOnUiThread so that the
     * activity's state is only touched on the UI thread.
     */
    public final void readTracks(long[] _ids){
        ArrayList list = TrackDbOps.loadTracksByIds(_ids);
        dismissProgressDialog();
        runOnUiThread(()->onTracksLoaded(list));
    }

    /**
     * The listener fires on both gaining and losing focus, so just tapping into the field marks
     * the description for change.
     */
    public final void onDescriptionFocusChanged(View v, boolean hasFocus) {
       descriptionCheck.setChecked(true);
    }

    public final void onCityFocusChanged(View v, boolean hasFocus){
        cityCheck.setChecked(true);
    }



    /**
     * Each dropdown listener ticks its matching box whenever an entry is selected. This is how a
     * value the user changes gets included in the apply step.
     */
    public final void onTrackTypeSelected(int position){
        trackTypeCheck.setChecked(true);
    }

    public final void onFolderSelected(int position){
        folderCheck.setChecked(true);
    }

    public final void onIntensitySelected(int position){
        intensityCheck.setChecked(true);
    }

    public final void onDifficultySelected(int position){
        difficultyCheck.setChecked(true);
    }

    /**
     * Reached from the confirmation dialog's accept action. The progress dialog is shown on the UI
     * thread before the work is queued, and applyToTracks dismisses it when it finishes.
     */
    public final void startApply(){
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        submitApply();
    }


    /**
     * Runs on the worker pool. It reads the widget values and the checkboxes once. Only if at
     * least one box is ticked does it change the ticked properties on each track and save them all
     * with a single updateTrackList call. With no box ticked nothing is written, but the screen
     * still closes.
     */
    public final void applyToTracks(){
        String description = descriptionField.getText().toString().trim();
        // The dropdown lists the type names sorted alphabetically, so the type id is looked up by
        // the selected name rather than by its position.
        int type = TrackTypes.getIdByName(trackTypeSpinner.getSelectedItem().toString());
        ArrayList<Track> ok = new ArrayList<>();
        boolean bType = trackTypeCheck.isChecked();
        boolean bDescr = descriptionCheck.isChecked();
        boolean bFolder = folderCheck.isChecked();
        boolean bDate = dateCheck.isChecked();
        boolean bCity = cityCheck.isChecked();
        boolean bDiff = difficultyCheck.isChecked();
        boolean bInt = intensityCheck.isChecked();
        if(bType|| bDescr|| bFolder||bDate||bCity||bDiff||bInt) {
            // Relies on WptFolders.getFolderNames, which filled the dropdown, and getFolderIds
            // listing folders in the same order, so that the selected index picks the matching id.
            String folder = WptFolders.getFolderIds()[folderSpinner.getSelectedIndex()];
            for (Track fg : (ArrayList<Track>) tracks) {
                if (bType) fg.typeId = type;
                // An empty description, or below an empty city, leaves the track's existing value
                // in place even when its box is ticked.
                if (bDescr && !description.isEmpty())  fg.setDescription(description);
                if (bFolder) fg.setFolder(folder);
                if(bDate && date!=null) fg.setDate(date);
                if(bCity){
                    String city = cityField.getText().toString().trim();
                    if(!city.isEmpty()) fg.city=city;
                }
                if(bInt){
                    // The index and the coefficient parsed from the parallel value array are
                    // packed into one float as index times 100 plus the coefficient. For example,
                    // index 2 with a coefficient of 1.5 gives 201.5.
                    int value = intensitySpinner.getSelectedIndex();
                    String[] items = getResources().getStringArray(R.array.entries_list_hr_coef_val);
                    float coef = Float.parseFloat(items[value]);
                    fg.sessionValue = value*100 + coef;
                }
                if(bDiff){
                    int value = difficultySpinner.getSelectedIndex();
                    // Difficulty is stored as the selected dropdown index itself.
                    fg.difficulty=value;
                }
                ok.add(fg);
            }
            TrackDbOps.updateTrackList(ok);
        }
        dismissProgressDialog();
        finish();
    }

    /**
     * Only the accept action leads to startApply. Dismissing the dialog in any other way leaves
     * the tracks untouched.
     */
    public final void confirmChanges(){
        MessageDialogFragment zn = MessageDialogFragment.newInstanceWithType(null,getString(R.string.confirma_modificacion),true,3);
        zn.setAcceptListener(()->startApply());
        zn.showDialog(getSupportFragmentManager(),"creator",true);
    }


    /**
     * Collects the name of every track type and sorts them alphabetically. onCreate uses the
     * result to fill the track type dropdown.
     */
    public final String[] getSortedFolderNames(){
        String[] output = new String[TrackTypes.getTypes().size()];
        int idx = 0;
        for (TrackTypes.Entry fg : (List<TrackTypes.Entry>) TrackTypes.getTypes()){
            output[idx++]=fg.name;
        }
        Arrays.sort(output);
        return output;
    }

    /**
     * Queues applyToTracks on the shared worker pool so that the database update stays off the UI
     * thread.
     */
    public final void submitApply(){
        Aplicacion.instance.getWorkerPool().submit(this::applyToTracks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(finishIfAppNotStarted()) return;
        setContentView(R.layout.mod_trk);
        setActionBarNoBack();
        trackTypeCheck = findViewById(R.id.Cb_tipo);
        descriptionCheck = findViewById(R.id.Cb_descr);
        folderCheck = findViewById(R.id.Cb_folder);
        dateCheck = findViewById(R.id.Cb_date);
        cityCheck = findViewById(R.id.Cb_city);
        difficultyCheck = findViewById(R.id.Cb_diff);
        intensityCheck = findViewById(R.id.Cb_intens);
        descriptionField = findViewById(R.id.Et_descr);
        descriptionField.setOnFocusChangeListener((v, hasFocus) -> onDescriptionFocusChanged(v,hasFocus));
        cityField = findViewById(R.id.Et_city);
        cityField.setOnFocusChangeListener((v,hasFocus)->onCityFocusChanged(v,hasFocus));
        String[] trackTypes = getSortedFolderNames();
        // Every dropdown starts on its first entry.
        trackTypeSpinner = new DropdownController(findViewById(R.id.Sp_TipoTrack),trackTypes,0);
        trackTypeSpinner.setListener((position)->onTrackTypeSelected(position));
        String[] folders = WptFolders.getFolderNames();
        folderSpinner = new DropdownController(findViewById(R.id.Sp_folder),folders,0);
        folderSpinner.setListener((position)->onFolderSelected(position));
        intensitySpinner  = new DropdownController(findViewById(R.id.Sp_IntTrack),getResources().getStringArray(R.array.entries_list_hr_coef),0);
        intensitySpinner.setListener((position)->onIntensitySelected(position));
        difficultySpinner = new DropdownController(findViewById(R.id.Sp_DiffTrack),getResources().getStringArray(R.array.entries_list_difficult),0);
        difficultySpinner.setListener((position)->onDifficultySelected(position));
        // Without a non-empty id array there is nothing to edit, so the screen closes at once.
        long[] ids = getIntent().getLongArrayExtra("ids");
        if(ids!=null && ids.length>0){
            loadTracks(ids);
        }else{
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu ids: 3 opens help, 1 cancels and 2 asks to apply. onOptionsItemSelected switches on
        // these numbers, so the two methods must stay in step.
        MenuItem item = menu.add(Menu.NONE, 3, Menu.NONE, "");
        int icon = R.drawable.botones_ayuda;
        item.setIcon(IconUtil.getIcon(icon, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(Menu.NONE, 1, Menu.NONE, "");
        icon = R.drawable.botones_ko;
        item.setIcon(IconUtil.getIcon(icon, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(Menu.NONE, 2, Menu.NONE, "");
        icon = R.drawable.botones_ok;
        item.setIcon(IconUtil.getIcon(icon, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                confirmChanges();
                return false;
            case 3:
                showHelp();
                return false;
            // The apply item only opens the confirmation dialog. The tracks change only after the
            // user accepts it.
            case 2:
                confirmChanges();
                break;
            case 1:
                finish();
                return false;
        }
        return false;
    }



    /**
     * Click handler that receives the clicked button as view. It opens a 24-hour picker starting
     * at the current time. A chosen date is stored, shown on that same button, and ticks the date
     * box. Cancelling keeps any earlier date.
     */
    public void setTime(final View view){
        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, new DateTimePickerDialog.DateTimeListener() {
            @Override
            public void onDateTimeSet(Dialog dialog, Calendar calendar, Date dateObject, int year, String yearShort, String monthFullName, int monthOfYear, int dayOfMonth, String weekDayFullName, String weekDayShort, int hourOfDay, int hour, int minute, int isAM, String ampm) {
                if (dateObject != null) {
                    date = dateObject;
                    ((Button) view).setText(DateFormat.getDateTimeInstance().format(date));
                    dateCheck.setChecked(true);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        dateTimePickerDialog.setIs24Hour(true);
        dateTimePickerDialog.setCalendar(Calendar.getInstance());
        dateTimePickerDialog.show();
    }

}
