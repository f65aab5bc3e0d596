/*
 * Holds the migration activity and ten folder switches. When the dialog button is pressed, it
 * hands all of them, plus the dialog and the button code, to the activity's static
 * dispatchApplySwitchStates. The switch views themselves are stored, not their states, so the
 * method receives the views as they stand when the button is clicked.
 */
package unnamed;

import android.content.DialogInterface;

import androidx.appcompat.widget.SwitchCompat;

import com.obdera.oruxmaps.actividades.ActivitySDMigratorInvert11;

/**
 * OK of the folder selection dialog: only the folders left switched on are moved.
 */
public class FolderSelectionClickListener implements DialogInterface.OnClickListener {
    private final ActivitySDMigratorInvert11 activity;
    /**
     * There is one switch per folder kind, and they are passed on in this same order.
     */
    private final SwitchCompat swRoutes, swOverlays, swDem, swThemes, swMaps, swPhotos, swCursors, swWTypes, swGeos, swGraphhopper;

    public FolderSelectionClickListener(ActivitySDMigratorInvert11 activity, SwitchCompat swRoutes, SwitchCompat swOverlays,
                                        SwitchCompat swDem, SwitchCompat swThemes, SwitchCompat swMaps, SwitchCompat swPhotos,
                                        SwitchCompat swCursors, SwitchCompat swWTypes, SwitchCompat swGeos, SwitchCompat swGraphhopper) {
        this.activity = activity;
        this.swRoutes = swRoutes;
        this.swOverlays = swOverlays;
        this.swDem = swDem;
        this.swThemes = swThemes;
        this.swMaps = swMaps;
        this.swPhotos = swPhotos;
        this.swCursors = swCursors;
        this.swWTypes = swWTypes;
        this.swGeos = swGeos;
        this.swGraphhopper = swGraphhopper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Which folders are moved, and what is done with the dialog and the button code, is
        // decided inside dispatchApplySwitchStates.
        ActivitySDMigratorInvert11.dispatchApplySwitchStates(activity, swRoutes, swOverlays, swDem, swThemes, swMaps,
                swPhotos, swCursors, swWTypes, swGeos, swGraphhopper, dialog, which);
    }
}
