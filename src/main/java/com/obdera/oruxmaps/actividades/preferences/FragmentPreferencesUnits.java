/*
 * Builds the units preference screen from the lite or full XML, then wires it: the custom-grid
 * entry opens ActivityCustomGrid, uni_plus is shown only in non-free builds, and in lite mode the
 * coordinate-format list loses one option.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityCustomGrid;
import com.obdera.oruxmaps.misviews.preferences.MyListPreferenceX;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;

import unnamed.BuildFlags;
import unnamed.ArrayUtils;

public class FragmentPreferencesUnits extends FragmentPreferencesAbstract {

    private void goPreferences() {

        Preference custom_grip = findPreference("units_custom_grid");
        if (custom_grip != null) {
            // The grid editor opens as a plain activity start, with no result expected back.
            custom_grip.setOnPreferenceClickListener(preference -> {
                Intent i = new Intent(getActivity(), ActivityCustomGrid.class);
                startActivity(i);
                return true;
            });
        }

        Preference unilplus = findPreference("uni_plus");
        if (unilplus != null) {
            unilplus.setVisible(!BuildFlags.isFree);
        }
        MyListPreferenceX units_coox_new = findPreference("units_coord_new");
        // Lite builds drop the label and the entry value at index 6. The list needs at least
        // 7 labels and values, or remove(6) throws
        // IndexOutOfBoundsException.
        if (units_coox_new != null && Aplicacion.instance.settings.liteUi) {
            // The list is copied into a new ArrayList so remove works whatever kind of list toList
            // returns.
            ArrayList<CharSequence> original = new ArrayList<>(ArrayUtils.toList(units_coox_new.getEntries()));
            original.remove(6);
            CharSequence[] valores = original.toArray(new CharSequence[0]);
            units_coox_new.setEntries(valores);
            ArrayList<CharSequence> originalValues = new ArrayList<>(ArrayUtils.toList(units_coox_new.getEntryValues()));
            // Values lose the same index as labels so each label still pairs with its value; e.g.
            // 9 labels and 9 values become 8 and 8.
            originalValues.remove(6);
            units_coox_new.setEntryValues(originalValues.toArray(new CharSequence[0]));
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // goPreferences has to run after inflation because findPreference only finds keys in the
        // loaded XML.
        setPreferencesFromResource(Aplicacion.instance.settings.liteUi ? R.xml.preferences_units_lite : R.xml.preferences_units, rootKey);
        goPreferences();
    }
}
