/*
 * Carries the storage target dialog to its OK button. The constructor keeps the activity, the
 * source folders and one switch per folder kind. onClick passes them all, with the dialog and the
 * button pressed, to ActivitySDMigratorInvert11.dispatchBuildPaths.
 */
package unnamed;

import android.content.DialogInterface;

import androidx.appcompat.widget.SwitchCompat;

import com.obdera.oruxmaps.actividades.ActivitySDMigratorInvert11;

/**
 * OK of the storage target dialog: each folder goes to the storage its switch picks.
 */
public class StorageTargetClickListener implements DialogInterface.OnClickListener {
    private final ActivitySDMigratorInvert11 activity;
    /**
     * The switches themselves are stored, not their states, so dispatchBuildPaths gets them as
     * they stand when OK is pressed.
     */
    private final SwitchCompat swRoutes, swOverlays, swDem, swThemes, swMaps, swPhotos, swCursors, swWTypes, swGeos, swGraphhopper;
    private final String[] sources;

    /**
     * sources comes second in the arguments, after swRoutes and before the other switches, which
     * is not the field order.
     */
    public StorageTargetClickListener(ActivitySDMigratorInvert11 activity, SwitchCompat swRoutes, String[] sources,
                                      SwitchCompat swOverlays, SwitchCompat swDem, SwitchCompat swThemes, SwitchCompat swMaps,
                                      SwitchCompat swPhotos, SwitchCompat swCursors, SwitchCompat swWTypes, SwitchCompat swGeos,
                                      SwitchCompat swGraphhopper) {
        this.activity = activity;
        this.swRoutes = swRoutes;
        this.sources = sources;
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
        ActivitySDMigratorInvert11.dispatchBuildPaths(activity, swRoutes, sources, swOverlays, swDem, swThemes, swMaps,
                swPhotos, swCursors, swWTypes, swGeos, swGraphhopper, dialog, which);
    }
}
