/*
 * Lets the user apply one set of edits to many waypoints at once. onCreate reads the "ids" long
 * array from the intent and finishes when it is missing or empty; otherwise loadTracks runs
 * loadWpts on the worker pool, which fetches those waypoints and builds a sorted name list of
 * every track, then hands the result to onTracksLoaded on the UI thread. Touching any editor ticks
 * its matching checkbox, and only ticked edits are applied. The accept button opens confirmation
 * dialog 9999, whose accept runs confirmSave; that runs applyChanges on the worker pool, which
 * copies the values held in template onto each waypoint, saves them and finishes the activity.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.nortanex.amazingspinner.AmazingSpinner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.AttachmentListManager;
import unnamed.CheckListDialogs;
import unnamed.DateTimePickerDialog;
import unnamed.DropdownController;
import unnamed.GeoPhoto;
import unnamed.MediaOpener;
import unnamed.MessageDialogFragment;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.WaypointIcon;
import unnamed.WaypointTypeDialog;
import unnamed.WptFolders;
import unnamed.ArrayUtils;
import unnamed.IconUtil;

public class ActivityWptMassMod extends MiSherlockFragmentActivity implements WaypointTypeDialog.OnWaypointSelectedListener {

    public CheckBox cbTipo;
    public CheckBox cbDescr;
    public CheckBox cbFolder;
    public CheckBox cbTracks;
    public CheckBox cbExt;
    public CheckBox cbDate;
    public Button tipoButton;
    public Button layersButton;
    public EditText descrText;
    public WaypointIcon tipo;
    /**
     * Collects the description, type and date chosen on screen, so applyChanges can copy them onto
     * every waypoint from one place.
     */
    public final Waypoint template = new Waypoint(null, 0, 0, 0.0, 0.0, 0.0F, null, 0, null, null);
    /**
     * Set once by onTracksLoaded; applyChanges iterates it and casts each element to Waypoint.
     */
    public List tracks;
    public AttachmentListManager mediaAttacher;
    /**
     * Maps each track's dbId to its name, cut to at most 25 characters.
     */
    public final HashMap nameMap = new HashMap();
    /**
     * Entries of nameMap sorted by name. The layer dialog lists them in this order, so dialog row
     * i always maps back to its track through idAt(i).
     */
    public final List sortedEntries = new ArrayList();
    public DropdownController folderSpinner;
    /**
     * Track ids picked in the layer dialog, in sortedEntries order; null until that dialog is
     * confirmed.
     */
    public Long[] selectedIds;

    private void showHelp() {
        MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.mass_mod_h, false).showDialog(getSupportFragmentManager(), "creator", true);
    }

    private void loadTracks(long[] ids) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().submit(() -> {
            loadWpts(ids);
        });
    }

    /**
     * Uses plain String.compareTo on the names, so sorting is case-sensitive: "Zeta" sorts before
     * "alpha" because uppercase letters have lower code points.
     */
    public static int compareEntries(Map.Entry e1, Map.Entry e2) {
        return ((String) e1.getValue()).compareTo((String) e2.getValue());
    }

    /**
     * Runs on any focus change, whether gaining or losing focus, so simply entering the field
     * marks the description as an edit to apply.
     */
    private void onDescrFocus(View v, boolean hasFocus) {
        cbDescr.setChecked(true);
    }

    private void onTipoClick(View v) {
        openDialog(9898);
    }

    private void onLayersClick(View v) {
        openDialog(12321);
    }

    private void onFolderSelected(int newIndex) {
        cbFolder.setChecked(true);
    }

    /**
     * 12321 opens the track check list, 9898 the waypoint type picker, and 9999 the save
     * confirmation; any other id does nothing.
     */
    private  void openDialog (int id) {
        switch (id) {
            case 12321: {
                // Every row starts unticked, so an earlier selection is not shown again when the
                // dialog reopens.
                boolean[] selectedTracks = new boolean[sortedEntries.size()];
                // Labels are taken in sortedEntries order so that the boolean array returned to
                // onLayersSelected lines up with idAt.
                String[] layers = (String[]) ((List) sortedEntries.stream().map(e -> ((Map.Entry) e).getValue()).collect(Collectors.toList())).toArray(new String[0]);
                CheckListDialogs.showCheckListDialog(this, getString(R.string.selec_tracks), layers, selectedTracks, true, true, this::onLayersSelected);
                break;
            }
            case 9898: {
                WaypointTypeDialog.showTypeDialog(getSupportFragmentManager(), "wpts", true);
                break;
            }
            case 9999: {
                MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithType(
                        null,getString(R.string.confirma_modificacion),true, 3
                );
                // Saving only starts after the user accepts this dialog.
                dialog.setAcceptListener(this::confirmSave);
                dialog.showDialog(getSupportFragmentManager(), "creator", true);
                break;
            }
        }
    }

    private void confirmSave () {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        Aplicacion.instance.getWorkerPool().submit(this::applyChanges);
    }

    /**
     * Runs on the UI thread after loadWpts. The guard skips the result if the activity has already
     * gone away. An empty result closes the screen because there is nothing to edit.
     */
    public final void onTracksLoaded(ArrayList tracks) {
        if (!this.destroyed && !this.isFinishing()) {
            if (tracks.isEmpty()) {
                finish();
            } else {
                this.tracks = tracks;
            }
        }
    }

    /**
     * Runs on a worker thread. It loads the waypoints for the given ids, then loads every track to
     * build the name list used by the layer dialog.
     */
    public final void loadWpts(long[] ids) {
        ArrayList selectedIds = new ArrayList(ids.length);

        for(long id : ids) {
            selectedIds.add(id);
        }

        ArrayList tracks = TrackRepository.findByIds(selectedIds, false);
        ArrayList<Track> allTracks = (ArrayList<Track>) TrackDbOps.loadAllTracks(false, false);

        // Names longer than 25 characters are shortened on the Track object itself before being
        // stored. For example, a 30-character name keeps only its first 25 characters.
        for(Track track : allTracks) {
            String name = track.getName();
            if (name.length() > 25) {
                track.setName(name.substring(0, 25));
            }
            nameMap.put(track.dbId, track.getName());
        }

        // Entries are appended and then sorted by name.
        sortedEntries.addAll(nameMap.entrySet());
        Collections.sort(sortedEntries, (e1, e2) -> compareEntries((Map.Entry) e1, (Map.Entry) e2));
        dismissProgressDialog();
        // The loaded list is handed to the UI thread because onTracksLoaded may call finish.
        this.runOnUiThread(() -> {
            onTracksLoaded(tracks);
        });
    }

    /**
     * Turns a row position in the layer dialog into the track dbId stored as that entry's key.
     */
    public final Long idAt(int i) {
        return (Long) ((Map.Entry) sortedEntries.get(i)).getKey();
    }

    /**
     * For ticks {true,false,true} over rows A, B, C, the button shows "A\nC" and selectedIds
     * becomes {idAt(0), idAt(2)}. Both results come from the same filter, so names and ids stay in
     * the same order.
     */
    public final void onLayersSelected(String[] mTrackNamesDlg, boolean[] selectedTracks) {

        final String selected = IntStream.range(0, selectedTracks.length)
                .filter(i -> selectedTracks[i])
                .mapToObj(i -> mTrackNamesDlg[i])
                .collect(Collectors.joining("\n"));
        this.selectedIds = IntStream.range(0, selectedTracks.length)
                .filter(i -> selectedTracks[i])
                .mapToObj(this::idAt)
                .toArray(Long[]::new);
        layersButton.setText(selected);

        cbTracks.setChecked(true);
    }

    /**
     * Runs on the worker pool after confirmation. It edits the loaded waypoints in place and
     * persists them, then closes the screen.
     */
    public final void applyChanges() {
        // initialize template
        template.setDescription(descrText.getText().toString());
        // With no type chosen, template.type falls back to 1. It is only applied when the type
        // checkbox is ticked.
        if (tipo!=null) {
            template.type = tipo.iconIndex;
        }else {
            template.type = 1;
        }

        ArrayList toSave = new ArrayList();
        ArrayList updList = new ArrayList();
        boolean changeTipo = cbTipo.isChecked();
        boolean changeDesc = cbDescr.isChecked();
        boolean changeFile = cbExt.isChecked();
        boolean changeLayer = cbTracks.isChecked();
        boolean changeFolder = cbFolder.isChecked();
        boolean changeDate = cbDate.isChecked();

        // With nothing ticked, nothing is saved; the method goes straight to dismissing the dialog
        // and finishing.
        if (changeTipo || changeDesc || changeFile || changeLayer || changeFolder || changeDate) {

            // The folder ids array is indexed in step with the folder names shown by the spinner,
            // so the same index gives the matching id.
            String folderId = WptFolders.getFolderIds()[folderSpinner.getSelectedIndex()];

            for(Waypoint wp : (List<Waypoint>)tracks) {
                // The cached bitmap is cleared so the new type's icon is used; for a GeoPhoto the
                // image path is cleared too.
                if (changeTipo) {
                    wp.bitmap = null;
                    wp.type = template.type;
                    if (wp instanceof GeoPhoto) {
                        ((GeoPhoto) wp).imagePath = null;
                    }
                }

                // A ticked but empty description is skipped, so this path cannot blank out
                // existing descriptions.
                if (changeDesc && !template.getDescription().isEmpty()) {
                    wp.setDescription(template.getDescription());
                }

                // Attachments are only replaced when at least one was added.
                if (changeFile && !mediaAttacher.getItems().isEmpty()) {
                    wp.setOverlays(mediaAttacher.getItems());
                }

                if (changeFolder) {
                    wp.setFolder(folderId);
                }

                // A ticked date box has effect only once setTime has stored a date.
                if (changeDate && template.date != null) {
                    wp.date = template.date;
                }

                toSave.add(wp);
            }

            // With tracks picked, every waypoint is assigned the first selected id, and all
            // selected ids go to saveBoth afterwards. With none picked, every waypoint gets
            // trackId -1 and updateList runs before saveAll.
            if (changeLayer) {
                if (selectedIds != null && selectedIds.length > 0) {
                    updList.addAll(ArrayUtils.toList(selectedIds));
                    for (Object o : toSave) {
                        Waypoint wp = (Waypoint) o;
                        wp.trackId = selectedIds[0];
                    }
                } else {
                    for(Object o : toSave) {
                        Waypoint wp = (Waypoint)o;
                        wp.trackId = -1L;
                    }
                    TrackRepository.updateList(toSave);
                }
            }

            TrackRepository.saveAll(toSave);
            if (!updList.isEmpty()) {
                TrackRepository.saveBoth(toSave, updList);
            }
        }

        dismissProgressDialog();
        finish();
    }

    /**
     * Every result is forwarded to the attachment manager, and the attachments box is ticked
     * whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mediaAttacher.onActivityResult(requestCode, data, null);
        cbExt.setChecked(true);
    }

    public void onClickAddAudio(View v) {
        mediaAttacher.onClickAddAudio(v);
    }

    public void onClickAddPhoto(View v) {
        mediaAttacher.onClickAddPhoto(v);
    }

    public void onClickAddText(View v) {
        mediaAttacher.showTextDialog(new MediaOpener(MediaOpener.MediaType.TEXTO, "", 0));
    }

    public void onClickAddVideo(View v) {
        mediaAttacher.onClickAddVideo(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any view is set up when finishIfAppNotStarted reports true.
        if (this.finishIfAppNotStarted()) {
            return;
        }
        setContentView(R.layout.mod_wpt);
        this.mediaAttacher = new AttachmentListManager(this);
        cbTipo = (CheckBox)findViewById(R.id.Cb_tipo);
        cbDescr = (CheckBox)findViewById(R.id.Cb_descr);
        cbFolder = (CheckBox)findViewById(R.id.Cb_folder);
        cbDate = (CheckBox)findViewById(R.id.Cb_date);
        cbTracks = (CheckBox)findViewById(R.id.Cb_tracks);
        cbExt = (CheckBox)findViewById(R.id.Cb_ext);
        this.setActionBarNoBack();

        descrText = (EditText)findViewById(R.id.Et_descr);
        descrText.setOnFocusChangeListener(this::onDescrFocus);

        tipoButton = (Button)findViewById(R.id.Sp_TipoWpt);
        tipoButton.setOnClickListener(this::onTipoClick);

        layersButton = (Button)findViewById(R.id.Bt_selelect_layers);
        layersButton.setOnClickListener(this::onLayersClick);

        String[] folderNames = WptFolders.getFolderNames();
        AmazingSpinner spinner = (AmazingSpinner)this.findViewById(R.id.Sp_folder);
        folderSpinner = new DropdownController(spinner, folderNames, 0);
        folderSpinner.setListener(this::onFolderSelected);
        // The ids of the waypoints to edit; without any, the screen closes immediately.
        long[] ids = this.getIntent().getLongArrayExtra("ids");
        if (ids != null && ids.length > 0) {
            this.loadTracks(ids);
        } else {
            this.finish();
        }
    }

    /**
     * Item ids 3 (help), 1 (cancel) and 2 (accept) are the ones onOptionsItemSelected switches on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 3, 0, "").setIcon(IconUtil.getIcon(R.drawable.botones_ayuda, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 1, 0, "").setIcon(IconUtil.getIcon(R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, "").setIcon(IconUtil.getIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Cancel closes without saving, help shows the help message, and accept asks for confirmation
     * before saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 1: {
                this.finish();
                break;
            }
            case 3: {
                showHelp();
                break;
            }
            case 2: {
                this.openDialog(9999);
                break;
            }
            case android.R.id.home:
                this.finish();
                this.openDialog(9999);
        }

        return false;
    }

    /**
     * Callback from WaypointTypeDialog. It stores the chosen icon for applyChanges, shows its name
     * and marks the type edit as active.
     */
    @Override
    public void onWaypointSelected(WaypointIcon selectedTipo) {
        this.tipo = selectedTipo;
        tipoButton.setText(selectedTipo.name);
        cbTipo.setChecked(true);
    }

    /**
     * The clicked view is cast to Button so it can show the chosen date. Only a non-null date is
     * stored and marks the date edit; cancelling changes nothing. The text is formatted with the
     * default locale's date-time style.
     */
    public void setTime(final View view) {
        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, new DateTimePickerDialog.DateTimeListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onDateTimeSet(Dialog dialog, Calendar calendar, Date date, int year, String month, String day, int weekDay, int hour, String minutes, String seconds, int hourOfDay, int min, int month1, int dayOfMonth, String tzi) {
                if (date != null) {
                    cbDate.setChecked(true);
                    template.date = date;
                    ((Button)view).setText(DateFormat.getDateTimeInstance().format(template.date));
                }
            }
        });
        dateTimePickerDialog.setIs24Hour(true);
        dateTimePickerDialog.setCalendar(Calendar.getInstance());
        dateTimePickerDialog.show();
    }
}
