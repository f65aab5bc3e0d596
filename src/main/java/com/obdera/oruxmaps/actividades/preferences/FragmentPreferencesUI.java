/*
 * Builds the user-interface preference screen from the lite or full XML and then wires its entries
 * in goPreferences. Some entries only launch other activities or the slope legend, while colour
 * entries rewrite their summary as an ARGB string on each change. The average-speed and
 * maximum-slope editors show values in the user's current unit but store them in profile
 * preferences in a fixed form, converting in both directions. The icon, cursor, screenshot-format
 * and dashboard lists get their entries built in code, after which the stored value is set again
 * against the new entries.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.att.preference.colorpicker.ColorPickerPreference;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityBotonator;
import com.obdera.oruxmaps.actividades.ActivityDashControlSorted;
import com.obdera.oruxmaps.actividades.ActivityUIConfigurator;
import com.obdera.oruxmaps.misviews.preferences.DoubleEditTextPreferenceX;
import com.obdera.oruxmapsIGN.R;

import java.util.Objects;

import unnamed.UnitConverter;
import unnamed.SlopeLegend;
import unnamed.ProfileUtils;
import unnamed.IconLoader;
import unnamed.InfoPanel;

public class FragmentPreferencesUI extends FragmentPreferencesAbstract {
    /**
     * Dialog id handled by showDialog; clicking slope_legend passes it there.
     */
    private static final int DIALOG_SLOPES = 5;

    private void goPreferences() {
        // Key "ui_wizard" opens ActivityUIConfigurator; key "botonator", below, opens
        // ActivityBotonator.
        Preference botonator = findPreference("ui_wizard");
        if (botonator != null) {
            botonator.setOnPreferenceClickListener(preference -> {
                Intent i = new Intent(getActivity(), ActivityUIConfigurator.class);
                startActivity(i);
                return true;
            });
        }
        Preference wizard = findPreference("botonator");
        if (wizard != null) {
            wizard.setOnPreferenceClickListener(preference -> {
                Intent i = new Intent(getActivity(), ActivityBotonator.class);
                startActivity(i);
                return true;
            });
        }
        Preference colorTrkAct = findPreference("color_trk_act_");
        if (colorTrkAct != null)
            colorTrkAct.setOnPreferenceChangeListener((preference, newValue) -> {
                // The new value is turned into text and parsed back with Integer.valueOf, so it
                // must be a decimal integer string. The same handler is repeated for the three
                // other colour keys below.
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));
                return true;
            });
        Preference colortrkOld = findPreference("color_trk_old_");
        if (colortrkOld != null)
            colortrkOld.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));
                return true;
            });
        Preference colortrkOld2 = findPreference("color_trk_old2_");
        if (colortrkOld2 != null)
            colortrkOld2.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));
                return true;
            });
        Preference colorLetter = findPreference("color_letter_");
        if (colorLetter != null)
            colorLetter.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));
                return true;
            });
        Preference slopeLegend = findPreference("slope_legend");
        if (slopeLegend != null)
            slopeLegend.setOnPreferenceClickListener(preference -> {
                showDialog(DIALOG_SLOPES);
                return true;
            });
        DoubleEditTextPreferenceX avgSpeed = findPreference("vp_speed_avg");
        if (avgSpeed != null) {
            avgSpeed.setTitle(getString(R.string.pref_avg_speed) + " (" + Aplicacion.instance.settings.speedUnit + ")");
            // The stored float is multiplied by speedFactor and truncated to int for display; with
            // a factor of 3.6, a stored 2.5 shows as 9, and an unset key shows 0.
            int val = (int) (float) (ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getFloat("vp_speed_avg_val2", 0.0f) * Aplicacion.instance.settings.speedFactor);
            avgSpeed.setText(String.valueOf(val));
            avgSpeed.setDialogTitle(avgSpeed.getTitle());
            avgSpeed.overwriteSummary(String.valueOf(val));
            avgSpeed.setOnPreferenceChangeListener((preference, newValue) -> {
                float f;
                try {
                    // An unparsable entry shows an error toast and returns false, so the
                    // preference keeps its old value and nothing is stored.
                    f = Float.parseFloat(newValue.toString());
                } catch (Exception e) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3);
                    return false;
                }
                // The summary shows the typed value truncated, e.g. 12.7 shows as 12, while the
                // full value divided by speedFactor is what gets stored; with a factor of 3.6,
                // typing 36 stores 10.0.
                avgSpeed.overwriteSummary(String.valueOf((int) f));
                f = (float) (f / Aplicacion.instance.settings.speedFactor);

                ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putFloat("vp_speed_avg_val2", f).apply();
                return true;
            });
        }
        DoubleEditTextPreferenceX maxSlope = findPreference("mx_sp_gr");
        if (maxSlope != null) {
            maxSlope.setTitle(getString(R.string.pref_max_slope) + " (" + Aplicacion.instance.settings.slopeUnit + ")");
            // Defaults to 25 when unset; the stored number is converted from mode 1 into the
            // current slopeMode before it is truncated and shown.
            float val = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getFloat("mx_sp_gr_val", 25.0f);

            val = (float) UnitConverter.convert(1, Aplicacion.instance.settings.slopeMode, val);

            maxSlope.setText(String.valueOf((int) val));
            maxSlope.setDialogTitle(maxSlope.getTitle());
            maxSlope.overwriteSummary(String.valueOf((int) val));
            maxSlope.setOnPreferenceChangeListener((preference, newValue) -> {
                float f;
                try {
                    f = Float.parseFloat(newValue.toString());
                } catch (Exception e) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3);
                    return false;
                }
                // Zero and negative slopes are rejected the same way as unparsable text.
                if (f <= 0) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3);
                    return false;
                }
                maxSlope.overwriteSummary(String.valueOf((int) f));
                // Converted back into mode 1, the form it is stored in, and also written to
                // settings.maxSlope so the in-memory settings match the saved preference.
                f = (float) UnitConverter.convert(Aplicacion.instance.settings.slopeMode, 1, f);
                Aplicacion.instance.settings.maxSlope = f;
                ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putFloat("mx_sp_gr_val", Aplicacion.instance.settings.maxSlope).apply();
                return true;
            });
        }
        ListPreference customicon = findPreference("app_def_centro_icon");
        if (customicon != null) {
            // Entries are all the icon names, and the values come from createNumberStrings with
            // the entry count, so each name has one value in the same position.
            customicon.setEntries(IconLoader.getAllIconNames());
            customicon.setEntryValues(IconLoader.createNumberStrings(customicon.getEntries().length));

            // Re-applies the stored value after the entries were replaced, so the selection is
            // looked up in the new lists.
            customicon.setValue(customicon.getValue());
        }
        // Below Android 11 the screenshot format list takes its labels from entries_shot_format_r;
        // its entry values are left as the XML defines them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ListPreference formats = findPreference("shot_format");
            if (formats != null) {
                formats.setEntries(R.array.entries_shot_format_r);
            }
        }
        Objects.requireNonNull(Aplicacion.instance.settings);
        Preference dash_sort = findPreference("dash_sort");
        if (dash_sort != null) {
            dash_sort.setOnPreferenceClickListener(preference -> {
                startActivityForResult(new Intent(getActivity(), ActivityDashControlSorted.class), 434);
                return true;
            });
        }
        ListPreference cursor_mode = findPreference("app_def_cursor_mode1");
        if (cursor_mode != null) {
            cursor_mode.setEntries(IconLoader.getDefaultIconNames());
            cursor_mode.setEntryValues(IconLoader.createNumberStrings(cursor_mode.getEntries().length));
            cursor_mode.setValue(cursor_mode.getValue());
        }

        ListPreference dashboardUpperLeft = findPreference("dashboard_upper_leftN");
        ListPreference dashboardUpperRight = findPreference("dashboard_upper_rightN");
        ListPreference dashboardUpperCenter = findPreference("dashboard_upper_centerN");
        // Fills the three dashboard corner lists only when all of them exist, with the same fields
        // in each. Despite the array names, the labels shown are the titleRes strings and the
        // stored values are the enum constant names.
        if (dashboardUpperLeft != null && dashboardUpperRight != null && dashboardUpperCenter != null) {
            InfoPanel.DashboardField[] dashboardItems = InfoPanel.DashboardField.values();
            int filterCount = 0;
            // Fields with span 2 are nulled out and counted; values() returns a fresh array on
            // each call, so this does not touch the enum itself. Example: 12 fields with 3 of span
            // 2 leave arrays of length 9.
            for (int i = 0; i < dashboardItems.length; i++) {
                if (dashboardItems[i].span == 2) {
                    filterCount++;
                    dashboardItems[i] = null;
                }
            }
            String[] entries = new String[dashboardItems.length - filterCount], entryValues = new String[dashboardItems.length - filterCount];
            int index = 0;
            for (InfoPanel.DashboardField dashboardItem : dashboardItems) {
                if (dashboardItem != null) {
                    entries[index] = dashboardItem.name();
                    entryValues[index] = getString(dashboardItem.titleRes);
                    index++;
                }
            }
            dashboardUpperLeft.setEntries(entryValues);
            dashboardUpperLeft.setEntryValues(entries);
            dashboardUpperRight.setEntries(entryValues);
            dashboardUpperRight.setEntryValues(entries);
            dashboardUpperCenter.setEntries(entryValues);
            dashboardUpperCenter.setEntryValues(entries);
            dashboardUpperLeft.setValue(dashboardUpperLeft.getValue());
            dashboardUpperRight.setValue(dashboardUpperRight.getValue());
            dashboardUpperCenter.setValue(dashboardUpperCenter.getValue());
        }

    }

    /**
     * Only DIALOG_SLOPES does anything; any other id falls through the switch with no effect.
     */
    private void showDialog(int id) {
        switch (id) {
            case DIALOG_SLOPES:
                SlopeLegend.show(getContext());
                break;
        }
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // Lite mode loads a reduced XML, so goPreferences null-checks every key it looks up.
        setPreferencesFromResource(Aplicacion.instance.settings.liteUi ?
                R.xml.preferences_ui_lite : R.xml.preferences_ui, rootKey);
        goPreferences();
    }
}
