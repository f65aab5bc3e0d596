/*
 * Edits one track segment that onCreate takes out of the application's extras under
 * "segment_to_edit". initViews copies the segment's name, description, colors, fill flag, width
 * and road style into the form, and saveSegment writes the form back onto the same object when the
 * accept item is chosen. Colors picked in the dialogs come back through StrokeColorListener and
 * FillColorListener, which reach the holders and preview views through the static accessors, so a
 * chosen color lives only in a holder until saving. Attachments are managed by an
 * AttachmentListManager, which must exist before initViews runs and which also receives activity
 * results.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.obdera.oruxmapsIGN.R;

import unnamed.AttachmentListManager;
import unnamed.DropdownController;
import unnamed.IconUtil;
import unnamed.MediaOpener;
import unnamed.RoadStyle;
import unnamed.RoadStyle.Highway;
import unnamed.RoadStyle.Surface2;
import unnamed.RoadStyle.TrackType;
import unnamed.TrackPath;

public class ActivityTrackSegmentCreation extends MiSherlockFragmentActivity {
    /**
     * Mutable holders, rather than plain fields, let the color listeners write back into this
     * activity through the accessors; saveSegment reads the final values from them.
     */
    public final ColorHolder strokeColor = new ColorHolder();
    public final ColorHolder fillColor = new ColorHolder();
    public final FillFlagHolder fillEnabled = new FillFlagHolder();
    public View strokeView;
    public View fillView;
    public SwitchCompat fillSwitch;
    public EditText nameEdit;
    public EditText descEdit;
    public DropdownController widthSpinner;
    public DropdownController highwaySpinner;
    public DropdownController surfaceSpinner;
    public DropdownController trackTypeSpinner;
    public TrackPath segment;
    /**
     * Parallel to the width dropdown entries, so the selected index picks the numeric width, both
     * when loading and when saving.
     */
    public String[] widthValues;
    /**
     * saveSegment uses each dropdown's selected index directly as an index into these arrays, so
     * the labels from labels() must follow values() order.
     */
    public Highway[] highways;
    public Surface2[] surfaces;
    public TrackType[] trackTypes;
    public MaterialButtonToggleGroup onewayGroup;
    public MaterialButtonToggleGroup footGroup;
    public MaterialButtonToggleGroup bikeGroup;
    public AttachmentListManager mediaManager;

    /**
     * Accessors used by StrokeColorListener and FillColorListener to reach this activity's state.
     */
    public static ColorHolder getStrokeColor(ActivityTrackSegmentCreation creation) {
        return creation.strokeColor;
    }

    public static ColorHolder getFillColor(ActivityTrackSegmentCreation creation) {
        return creation.fillColor;
    }

    public static View getFillView(ActivityTrackSegmentCreation creation) {
        return creation.fillView;
    }

    public static FillFlagHolder getFillEnabled(ActivityTrackSegmentCreation creation) {
        return creation.fillEnabled;
    }

    public static SwitchCompat getFillSwitch(ActivityTrackSegmentCreation creation) {
        return creation.fillSwitch;
    }

    public static View getStrokeView(ActivityTrackSegmentCreation creation) {
        return creation.strokeView;
    }

    private void loadExtras() {

    }

    public final void initViews() {
        strokeView = findViewById(R.id.color_picker_view_stroke);
        fillView = findViewById(R.id.color_picker_view_fill);
        // Clearing the tint lets the plain background colors set below show as picked.
        fillView.setBackgroundTintList(null);
        strokeView.setBackgroundTintList(null);
        fillSwitch = findViewById(R.id.Sw_fill);
        nameEdit = (EditText) findViewById(R.id.Et_name);
        descEdit = (EditText) findViewById(R.id.Et_descr);
        widthSpinner = new DropdownController(findViewById(R.id.sp_p_w), getResources().getStringArray(R.array.entries_list_grueso), 0);

        strokeColor.color = this.segment.lineColor;
        // The fill color is kept in the segment's colorIndex field and is handled as a color int
        // throughout.
        fillColor.color = this.segment.colorIndex;

        boolean closedLoop = this.segment.closedLoop;
        // Fill counts as on only for a closed loop, and for an open segment the fill row is hidden
        // and the switch disabled, so it shows off.
        fillEnabled.enabled = closedLoop && this.segment.fillEnabled;
        fillSwitch.setEnabled(closedLoop);
        findViewById(R.id.ll_fill).setVisibility(closedLoop ? View.VISIBLE : View.GONE);

        nameEdit.setText(this.segment.getName() != null ? this.segment.getName() : "");
        descEdit.setText(this.segment.getDescription() != null ? this.segment.getDescription() : "");

        fillSwitch.setChecked(fillEnabled.enabled);
        fillSwitch.setOnCheckedChangeListener(this::onFillToggled);

        strokeView.setBackgroundColor(strokeColor.color);
        // A stored fill color of 0 leaves the layout's own background on the fill preview.
        if (fillColor.color != 0) {
            fillView.setBackgroundColor(fillColor.color);
        }

        strokeView.setOnClickListener(this::pickStrokeColor);
        fillView.setOnClickListener(this::pickFillColor);
        widthValues = getResources().getStringArray(R.array.entries_list_grueso_val);

        // Index 3 is the fallback when the stored width matches no entry. Widths are stored
        // multiplied by the display density, so they are divided back here. For example, 12 / 2 gives 6,
        // which then has to equal an entry exactly; the int cast truncates any fraction.
        int widthIndex = 3;
        int wType = (int) (this.segment.lineWidth / aplicacion.settings.density);
        for (int f = 0; f < widthValues.length; f++) {
            if (wType == Integer.parseInt(widthValues[f])) {
                widthIndex = f;
                break;
            }
        }
        widthSpinner.setSelection(widthIndex);

        onewayGroup = (MaterialButtonToggleGroup) findViewById(R.id.mstb_one);
        footGroup = (MaterialButtonToggleGroup) findViewById(R.id.mstb_foot);
        bikeGroup = (MaterialButtonToggleGroup) findViewById(R.id.mstb_bike);

        highways = Highway.values();
        String[] labels = Highway.unclassified.labels();
        highwaySpinner = new DropdownController(findViewById(R.id.sp_highway), labels, 0);

        surfaces = Surface2.values();
        labels = Surface2.unclassified.labels();
        surfaceSpinner = new DropdownController(findViewById(R.id.sp_surface), labels, 0);

        trackTypes = TrackType.values();
        labels = TrackType.unclassified.labels();
        trackTypeSpinner = new DropdownController(findViewById(R.id.sp_tracktype), labels, 0);

        // Each toggle maps one RoadStyle field, priority to oneway, count to foot and sortKey to
        // bike, matching saveSegment; with no style the toggles stay unchecked and every dropdown
        // stays at index 0.
        RoadStyle rs = segment.style;
        if (rs != null) {
            setToggleState(onewayGroup, rs.getPriority());
            setToggleState(footGroup, segment.style.getCount());
            setToggleState(bikeGroup, rs.getSortKey());

            selectSpinnerItem(highwaySpinner, highways, rs.getHighway());
            selectSpinnerItem(surfaceSpinner, surfaces, rs.getSurface());
            selectSpinnerItem(trackTypeSpinner, trackTypes, rs.getTrackType());
        }

        findViewById(R.id.Ll_extensions).setVisibility(View.VISIBLE);
        mediaManager.setItems(segment.getOverlays());
    }

    /**
     * Compares by identity, which suits the enum constants passed here; if nothing matches, the
     * current selection is left as it was.
     */
    public final void selectSpinnerItem(DropdownController spinner,
                                        Object[] items, Object value) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == value) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Only enables or disables the fill preview; the stored fill color is kept either way.
     */
    public final void onFillToggled(CompoundButton buttonView, boolean isChecked) {
        fillView.setEnabled(isChecked);
    }

    /**
     * The picker opens at the segment's saved line color, not at a color picked earlier in this
     * screen.
     */
    public final void pickStrokeColor(View v) {
        new com.att.preference.colorpicker.ColorPicker()
                .show(
                        this, segment.lineColor,
                        new StrokeColorListener(this),
                        false
                );
    }

    public final void pickFillColor(View v) {
        new com.att.preference.colorpicker.ColorPicker()
                .show(
                        this, segment.colorIndex,
                        new FillColorListener(this),
                        false
                );
    }

    private void deleteSegment() {
    }

    /**
     * Copies the form onto the segment in place; without a segment the screen just closes.
     */
    private void saveSegment() {
        if (segment == null) {
            this.finish();
            return;
        }
        segment.setName(nameEdit.getText().toString());
        segment.setDescription(descEdit.getText().toString());
        boolean fillEnable = fillSwitch.isChecked();
        segment.fillEnabled = fillEnable;
        segment.lineColor = strokeColor.color;
        // With fill off, the segment keeps its previous fill color, so switching fill back on
        // later restores it.
        if (fillEnable) {
            segment.colorIndex = fillColor.color;
        }
        // Reverses the density scaling from initViews, so entry "6" at density 2 stores a width of
        // 12.
        float lineWidth = Float.parseFloat(widthValues[widthSpinner.getSelectedIndex()]);
        segment.lineWidth = lineWidth * aplicacion.settings.density;
        int p, c, s;
        // Each toggle maps yes to 1 and no to -1; na, or no checked button, gives 0.
        if (onewayGroup.getCheckedButtonId() == R.id.yes) {
            p = 1;
        } else if (onewayGroup.getCheckedButtonId() == R.id.no) {
            p = -1;
        } else {
            p = 0;
        }
        if (footGroup.getCheckedButtonId() == R.id.yes) {
            c = 1;
        } else if (footGroup.getCheckedButtonId() == R.id.no) {
            c = -1;
        } else {
            c = 0;
        }
        if (bikeGroup.getCheckedButtonId() == R.id.yes) {
            s = 1;
        } else if (bikeGroup.getCheckedButtonId() == R.id.no) {
            s = -1;
        } else {
            s = 0;
        }

        Highway highway = highways[highwaySpinner.getSelectedIndex()];
        Surface2 surface = surfaces[surfaceSpinner.getSelectedIndex()];
        TrackType trackType = trackTypes[trackTypeSpinner.getSelectedIndex()];
        // With every tag neutral, the segment's style is set to null instead of holding an
        // all-default RoadStyle.
        if (p == 0 && c == 0 && s == 0 &&
                highway == Highway.unclassified && trackType == TrackType.unclassified && surface == Surface2.unclassified) {
            segment.style = null;
        } else {
            RoadStyle rs = new RoadStyle();
            rs.setSortKey(s);
            rs.setCount(c);
            rs.setPriority(p);
            rs.setHighway(highway);
            rs.setTrackType(trackType);
            rs.setSurface(surface);
            segment.style = rs;
        }

        segment.setOverlays(mediaManager.getItems());
    }

    /* Dedicated UI */

    public final void setToggleState(MaterialButtonToggleGroup g, int state) {
        // Inverse of the mapping in saveSegment; any value other than -1 or 1 selects na.
        switch (state) {
            case -1:
                g.check(R.id.no);
                break;
            case 1:
                g.check(R.id.yes);
                break;
            default:
                g.check(R.id.na);
        }
    }

    /* Activity overrides */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a segment the activity is already finishing, so attachment results are dropped.
        if (this.segment == null) {
            return;
        }
        mediaManager.onActivityResult(requestCode, data, null);
    }

    //region Listeners

    public void onClickAddAudio(View view) {
        mediaManager.onClickAddAudio(view);
    }

    public void onClickAddPhoto(View view) {
        mediaManager.onClickAddPhoto(view);
    }

    public void onClickAddText(View view) {
        mediaManager.showTextDialog(new MediaOpener(MediaOpener.MediaType.TEXTO, "", 0));
    }

    public void onClickAddVideo(View view) {
        mediaManager.onClickAddVideo(view);
    }

    //endregion

    //region Base overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means no views or manager exist on this path.
        if (finishIfAppNotStarted()) {
            return;
        }
        setContentView(R.layout.edit_seg);
        mediaManager = new AttachmentListManager(this);

        setActionBarNoBack(getString(R.string.seg_prop));
        // The extra is removed as it is read; anything that is not a TrackPath closes the screen
        // before any view is set up.
        Object segmentToEdit = aplicacion.removeExtra("segment_to_edit");
        if (segmentToEdit instanceof TrackPath) {
            segment = (TrackPath) segmentToEdit;
            loadExtras();
            initViews();
        } else {
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the ones onOptionsItemSelected handles as cancel and accept.
        menu.add(0, 1, 0, R.string.cancel).setIcon(IconUtil.getIcon(com.obdera.oruxmapsIGN.R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(2);
        menu.add(0, 2, 0, R.string.aceptar).setIcon(IconUtil.getIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case 2:
                // The segment is changed in place before RESULT_OK, so the caller sees the edits
                // on the object it handed over.
                saveSegment();
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case 3:
                deleteSegment();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return false;
    }

    //endregion

    //region Holder classes

    public static class ColorHolder {
        public int color;
    }

    public static class FillFlagHolder {
        public boolean enabled;
    }

    //endregion

}
