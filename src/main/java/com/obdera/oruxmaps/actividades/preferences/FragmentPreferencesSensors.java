/*
 * Builds the sensor settings screen and wires its preferences to device pickers, permission
 * requests and profile storage. onCreatePreferences inflates the full or lite layout, then
 * goSensorsPreferences hides, disables or attaches listeners to each preference. Bluetooth,
 * Bluetooth LE, ANT and NTRIP entries open search activities with distinct request codes.
 * onActivityResult routes each returned address or mount by that code into the shared preferences
 * and refreshes the summaries. Permission results come back through onRequestPermissionsResult,
 * which updates the step-recording checkbox or asks again for Bluetooth access.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityAntDeviceSearch;
import com.obdera.oruxmaps.actividades.ActivityBluetoothSearch;
import com.obdera.oruxmaps.actividades.ActivityBluetoothSmartSearch;
import com.obdera.oruxmaps.actividades.ActivityNtripSourceTable;
import com.obdera.oruxmaps.misviews.preferences.DoubleEditTextPreferenceX;
import com.obdera.oruxmaps.misviews.preferences.MyEditTextPreferenceX;
import com.obdera.oruxmapsIGN.R;

import java.util.Locale;

import unnamed.ActivityNav;
import unnamed.TrackerService;
import unnamed.DialogWrapper;
import androidx.core.content.ContextCompat;
import unnamed.BarometerManager;
import unnamed.ProfileUtils;
import unnamed.TrackLogger;
import unnamed.HtmlFormat;

public class FragmentPreferencesSensors extends FragmentPreferencesAbstract {

    /**
     * Request codes for the search activities. Each value is distinct so onActivityResult can tell
     * which preference a returned device belongs to; the NTRIP picker uses the literal 843 and the
     * Bluetooth permission request uses 21 instead of a named constant.
     */
    private static final int GPS_MAC = 9119;
    private static final int AIS_MAC = 909;
    private static final int HRLE_MAC = 777;
    private static final int CSCLE_MAC = 7777;
    private static final int TEMPO_DISCLE_MAC = 7007;
    private static final int CSCLE_MAC2 = 7337;
    private static final int BARO_TEMPELE_MAC = 7667;
    private static final int TPMS1LE_MAC = 2221;
    private static final int TPMS2LE_MAC = 2222;
    private static final int TPMS3LE_MAC = 2223;
    private static final int TPMS4LE_MAC = 2224;
    private static final int CYCLE_POWERLE_MAC = 7997;
    /**
     * Request code for the ANT search activity; its result only triggers setAnt and reads no
     * address.
     */
    private static final int ANT_SEARCH = 666;
    /**
     * Serves as a permission request code, not an activity code: it pairs requestPermissions in
     * the step-recording listener with the branch in onRequestPermissionsResult.
     */
    private static final int PHYISCAL_ACTIVITY = 45;


    /**
     * Goes up on entry to onRequestPermissionsResult and back down on exit, so it stays above 7
     * only while more than seven of those calls are nested; that test is passed to the ActivityNav
     * re-request helpers.
     */
    private int recursivePermissionsCounter;

    /**
     * Rebuilds the summaries of the twelve device-address preferences and the APRS icon from their
     * stored values, each as the resource prefix followed by the formatted stored string.
     */
    private void actualiza() {
        toHtml(findPreference("externalGps"), "externalGps", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("externalAis"), "externalAis", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("heartMonitorLE"), "heartMonitorLE", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("cscLE"), "cscLE", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("cscLE2"), "cscLE2", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("cycleLE"), "cycleLE", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("tpms1LE"), "tpms1LE", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("tpms2LE"), "tpms2LE", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("tpms3LE"), "tpms3LE", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("tpms4LE"), "tpms4LE", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("tempeLE"), "tempeLE", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("barteLE"), "barteLE", R.string.pref_cscle_mac_sum);
        toHtml(findPreference("aprs_icon"), "aprs_icon", R.string.pref_aprs_icon_sum);
    }

    /**
     * Turns on each named dashboard item by writing true under its key in the active profile's
     * store, with one apply for the whole batch. An empty vararg still runs apply but writes
     * nothing.
     */
    private void enableDashboard(String... idWidget) {
        SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
        for (String s : idWidget) {
            editor.putBoolean(s, true);
        }
        editor.apply();
    }

    /**
     * Wires every preference on the screen. A lookup that finds nothing is skipped, so the lite
     * layout, which may hold fewer keys, goes through the same code.
     */
    private void goSensorsPreferences() {
        Activity act = getActivity();
        if (act == null) return;
        if (Aplicacion.instance.settings.hideGpsSettings) {
            Preference aux2 = findPreference("pref_gps_dp");
            if (aux2 != null) {
                aux2.setVisible(false);
            }
            aux2 = findPreference("auto_sens");
            if (aux2 != null) {
                aux2.setVisible(false);
            }
        }

        // Without Play Services the fused-location option is forced off and locked, so a saved
        // true value cannot stay active.
        CheckBoxPreference fuseGps = (CheckBoxPreference) findPreference("fuse_gps");
        if (fuseGps != null) {
            if (!Aplicacion.instance.isPlayServicesAvailable()) {
                fuseGps.setChecked(false);
                fuseGps.setEnabled(false);
            }
        }

        Preference aux = findPreference("aprs_icon");
        if (aux != null)
            aux.setOnPreferenceClickListener(preference -> {
                showDialogAPRS();
                return false;
            });

        // Checked once and passed to every LE entry, so on devices without Bluetooth LE those
        // entries are shown but disabled.
        boolean hasBTLE = act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // The last three arguments are optional scan filters forwarded as intent extras:
        // manufacturer ids, device names and service UUIDs. Null means no filter of that kind.
        setPreferenceBTLE("heartMonitorLE", HRLE_MAC, hasBTLE, null, null, new String[]{"0000180d-0000-1000-8000-00805f9b34fb"});
        setPreferenceBTLE("tpms1LE", TPMS1LE_MAC, hasBTLE, null, null, null);
        setPreferenceBTLE("tpms2LE", TPMS2LE_MAC, hasBTLE, null, null, null);
        setPreferenceBTLE("tpms3LE", TPMS3LE_MAC, hasBTLE, null, null, null);
        setPreferenceBTLE("tpms4LE", TPMS4LE_MAC, hasBTLE, null, null, null);
        setPreferenceBTLE("cscLE", CSCLE_MAC, hasBTLE, null, null, new String[]{"00001816-0000-1000-8000-00805f9b34fb"});
        setPreferenceBTLE("cscLE2", CSCLE_MAC2, hasBTLE, null, null, new String[]{"00001816-0000-1000-8000-00805f9b34fb"});
        setPreferenceBTLE("barteLE", BARO_TEMPELE_MAC, hasBTLE, null, null, null);
        setPreferenceBTLE("cycleLE", CYCLE_POWERLE_MAC, hasBTLE, null, null, new String[]{"00001818-0000-1000-8000-00805f9b34fb"});
        // The two filter arrays pair up by index: manufacturer id 0x133 with no name, and id 0
        // with the name "ThermoBeacon".
        setPreferenceBTLE("tempeLE", TEMPO_DISCLE_MAC, hasBTLE,
                new int[]{0x133, 0}, new String[]{null, "ThermoBeacon"}, null);

        setPreferenceBT("externalGps", GPS_MAC);
        setPreferenceBT("externalAis", AIS_MAC);

        Preference ant = findPreference("ant_search");
        if (ant != null) {
            ant.setOnPreferenceClickListener(preference -> {
                Intent intentSearch = new Intent(act, ActivityAntDeviceSearch.class);
                startActivityForResult(intentSearch, ANT_SEARCH);
                return true;
            });
        }
        Preference recStps = findPreference("rec_stps");
        if (recStps != null) {
            // Returning true stores the new value at once. When the permission is missing on API
            // 29 and above, the result handler later re-checks or unchecks the box to match the
            // user's answer.
            recStps.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        if (ContextCompat.checkSelfPermission(act, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_DENIED) {
                            requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, PHYISCAL_ACTIVITY);
                        }
                    }
                }
                return true;
            });
        }
        CheckBoxPreference baro = (CheckBoxPreference) findPreference("gps_barometer");
        CheckBoxPreference dem = (CheckBoxPreference) findPreference("gps_fromdem");
        if (baro != null) {
            // The barometer and DEM altitude options exclude each other: checking one clears the
            // other. setChecked runs no change listener, so the two listeners do not set each
            // other off.
            baro.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    if (dem != null) dem.setChecked(false);
                }
                return true;
            });
        }
        if (dem != null) {
            dem.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    if (baro != null) baro.setChecked(false);
                }
                return true;
            });
        }
        // Without environment sensors, both barometer-based options are locked but keep their
        // stored values.
        if (!BarometerManager.hasEnvironmentSensors()) {
            Preference aux2 = findPreference("gps_barometer");
            if (aux2 != null) aux2.setEnabled(false);
            aux2 = findPreference("vario_screen");
            if (aux2 != null) aux2.setEnabled(false);
        }
        // The tire-pressure alarm is stored in internal units (pressAlarm0) and shown as internal
        // × tireFactor. For example, a stored 2.0 with factor 14.5 displays "29.00".
        DoubleEditTextPreferenceX altarme = (DoubleEditTextPreferenceX) findPreference("press_alarm2");
        if (altarme != null) {
            altarme.setTitle(altarme.getTitle() + ", " + Aplicacion.instance.settings.tireUnits);
            altarme.setText(String.format(Locale.US, "%.2f", Aplicacion.instance.settings.pressAlarm0 * Aplicacion.instance.settings.tireFactor));
            // Typed input is divided by tireFactor before saving: entering 30 with factor 14.5
            // stores about 2.069. Text that cannot be parsed shows an error toast and returns
            // false, so the field keeps its old value.
            altarme.setOnPreferenceChangeListener((preference, newValue) -> {
                double val;
                try {
                    val = Double.parseDouble(newValue.toString());
                    val = val / Aplicacion.instance.settings.tireFactor;
                } catch (Exception e) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3);
                    return false;
                }
                Aplicacion.instance.settings.pressAlarm0 = (float) val;
                SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
                // Written under "press_alarm0" in the profile store, apart from this preference's
                // own key, and also copied into the in-memory settings so it applies without a
                // reload.
                prefs.edit().putFloat("press_alarm0", (float) val).apply();
                return true;
            });
        }

        CheckBoxPreference chkBar = (CheckBoxPreference) findPreference("w_bar_on");
        if (chkBar != null)
            chkBar.setEnabled(Aplicacion.instance.settings.barometerWidgetEnabled);
        aux = findPreference("comp_devs_tempo");

        if (aux != null) {
            aux.setOnPreferenceClickListener(preference -> {
                // Only a help dialog; it changes no preference. The second setTitle call runs
                // after the first.
                new DialogWrapper.DialogBuilder(getActivity())
                        .setTitle(R.string.pref_comp_devices)
                        .setTitle(R.string.qa_orux_help)
                        .setCanceledOnTouchOutside(true)
                        .setMessage(getString(R.string.comp_dev, getString(R.string.comp_tempo_disc)))
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();
                return true;
            });
        }

        aux = findPreference("comp_devs_btle");
        if (aux != null) {
            aux.setOnPreferenceClickListener(preference -> {
                new DialogWrapper.DialogBuilder(getActivity())
                        .setTitle(R.string.pref_comp_devices)
                        .setTitle(R.string.qa_orux_help)
                        .setCanceledOnTouchOutside(true)
                        .setMessage(getString(R.string.comp_dev, getString(R.string.comp_devs_btle)))
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();
                return true;
            });
        }
        aux = findPreference("ntrip_down_table");
        if (aux != null) {
            aux.setOnPreferenceClickListener(p -> {
                // Result code 843 brings back the chosen mount point, handled in onActivityResult.
                startActivityForResult(new Intent(getContext(), ActivityNtripSourceTable.class), 843);
                return true;
            });
        }
        // Runs last, so the summaries show the stored addresses once the listeners are in place.
        actualiza();
    }

    /**
     * Returns true when Bluetooth access is still missing, and in that case starts the permission
     * request with code 21. On API levels below 31 no runtime check is made and the result is
     * always false.
     */
    private boolean isNotBTAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityNav.requestPermissions(getActivity(),
                        true,
                        new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        },
                        R.string.perm_scan, 21);
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the seven ANT sensor id fields from the profile store after the ANT search returns,
     * so they show what is stored now.
     */
    private void setAnt() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        toHtmlAnt(prefs, "ant_bikid");
        toHtmlAnt(prefs, "ant_bik2id");
        toHtmlAnt(prefs, "ant_bik3id");
        toHtmlAnt(prefs, "ant_bikpowerid");
        toHtmlAnt(prefs, "ant_hrmid");
        toHtmlAnt(prefs, "ant_sdmid");
        toHtmlAnt(prefs, "ant_tempid");
    }

    /**
     * Accepts an address of exactly 17 characters, or an empty string, which clears the device.
     * Anything else, null included, only shows a wrong-address toast. On success it saves under
     * the preference's key, rewrites the summary with the given prefix and enables the listed
     * dashboard items.
     */
    private void setMAC(String mac, String key, int resId, String... widgets) {
        if (mac != null && (mac.length() == 17 || mac.length() == 0)) {
            Preference pref = findPreference(key);
            if (pref != null) {
                pref.getSharedPreferences().edit().putString(pref.getKey(), mac).apply();
                pref.setSummary(Html.fromHtml(getString(resId) + HtmlFormat.format(mac, true)));
            }
            // Varargs with no extra arguments gives an empty array, so here enableDashboard always
            // runs, even when it has no keys to write.
            if (widgets != null)
                enableDashboard(widgets);
        } else
            Aplicacion.instance.showToastResourceOnMain(R.string.wrong_mac, 1, 3);
    }

    /**
     * Classic Bluetooth entries open the plain device search. The click is only consumed when
     * permissions are already held; otherwise isNotBTAuth has started a request and the user must
     * tap again.
     */
    private void setPreferenceBT(String key, int numberActivity) {
        Preference pref = findPreference(key);
        if (pref != null)
            pref.setOnPreferenceClickListener(preference -> {
                if (!isNotBTAuth()) {
                    Intent intentSearch = new Intent(getContext(), ActivityBluetoothSearch.class);
                    startActivityForResult(intentSearch, numberActivity);
                    return true;
                }
                return false;
            });
    }

    /**
     * Sets the enabled state from Bluetooth LE support and wires the click like setPreferenceBT,
     * but launches the LE search with whichever filter extras are not null.
     */
    private void setPreferenceBTLE(String key, int numberActivity, boolean enable, int[] manufacturer, String[] devName, String[] ser) {
        Preference pref = findPreference(key);
        if (pref != null) {
            pref.setEnabled(enable);
            pref.setOnPreferenceClickListener(preference -> {
                if (!isNotBTAuth()) {
                    Intent intentSearch = new Intent(getContext(), ActivityBluetoothSmartSearch.class);
                    if (manufacturer != null) intentSearch.putExtra("manufacturer_id", manufacturer);
                    if (ser != null) intentSearch.putExtra("service", ser);
                    if (devName != null) intentSearch.putExtra("dev_name", devName);
                    startActivityForResult(intentSearch, numberActivity);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Shows the APRS lists of icons
     */
    private void showDialogAPRS() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // 188 entries = 2 symbol tables × (5 full groups of 16 + 14 in the last group), which is
        // exactly what the loops below fill.
        Integer[] icons = new Integer[188];
        final String[] labels = new String[188];

        final String[] salias = new String[]{"/", "\\"};
        int count = 0;
        // sources [0,1], groups [0,1,2,3,4,5], position [0,1,...,15]
        for (int source = 0; source < 2; source++)
            for (int group = 0; group < 6; group++)
                for (int pos = 0; pos < 16; pos++) {
                    // Stops each table's last group after position 13, so the character codes run
                    // from 33 to 126.
                    if (group == 5 && pos > 13)
                        break;
                    // Icons are looked up by a generated drawable name; getIdentifier returns 0
                    // for a missing name, which leaves that row without an icon.
                    String name = String.format(Locale.US, "aprs%d_%d_%d", source, group, pos);
                    int resource = Aplicacion.instance.getResources().getIdentifier(name, "drawable", Aplicacion.instance.getPackageName());
                    icons[count] = resource;
                    // The label is the table prefix followed by one printable character. For
                    // example, source 1, group 2, pos 3 gives code 33 + 32 + 3 = 68, so the label
                    // is "\D" and the drawable is "aprs1_2_3".
                    labels[count] = salias[source] + (char) (33 + group * 16 + pos);
                    count++;
                }
        // The style passed depends on the darkTheme setting, and the window background set after
        // show uses the same choice.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, (Aplicacion.instance.settings.darkTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark))
                .setAdapter(new ArrayAdapter<Integer>(activity, R.layout.dash_item_row, icons) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater layoutInflater = activity.getLayoutInflater();
                            convertView = layoutInflater.inflate(R.layout.dash_item_row, parent, false);
                        }
                        TextView textView = (TextView) convertView.findViewById(R.id.text);
                        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icons[position], 0, 0, 0);

                        textView.setText(labels[position]);
                        return convertView;
                    }
                }, (dialog, which) -> {
                    SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
                    prefs.edit().putString("aprs_icon", labels[which]).apply();
                    Preference aux = getPreferenceScreen().findPreference("aprs_icon");
                    toHtml(aux, "aprs_icon", R.string.pref_aprs_icon_sum);
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Window attributes and button styling are changed after show, since the dialog's window
        // and buttons are ready only after creation.
        dialog.getWindow().getDecorView().setBackgroundResource(Aplicacion.instance.settings.darkTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
        WindowManager.LayoutParams loWp = new WindowManager.LayoutParams();
        loWp.copyFrom(dialog.getWindow().getAttributes());
        // The width is fixed at 240 dp, turned into pixels by the screen density.
        loWp.width = (int) (240 * Aplicacion.instance.settings.density);
        dialog.getWindow().setAttributes(loWp);

        final Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        neutralButton.setTextColor(Aplicacion.instance.settings.buttonTextColor);
        neutralButton.setBackgroundResource(R.drawable.selector_red_button_padding);
        neutralButton.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (56 * Aplicacion.instance.settings.density)));

    }

    /**
     * Builds the summary as HTML from the resource text plus the formatted stored string; a
     * missing key hands null to the formatter.
     */
    private void toHtml(Preference pref, String key, int resId) {
        if (pref != null)
            pref.setSummary(Html.fromHtml(getString(resId) + HtmlFormat.format(getPreferenceScreen().getSharedPreferences().getString(key, null), true)));

    }

    /**
     * A missing key is shown as an empty field rather than null.
     */
    private void toHtmlAnt(SharedPreferences prefs, String key) {
        String txt = prefs.getString(key, "");
        DoubleEditTextPreferenceX edit = (DoubleEditTextPreferenceX) findPreference(key);
        if (edit != null)
            edit.setText(txt);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result requires RESULT_OK and a non-null extras bundle. For Bluetooth searches the
        // address comes from "device_address" and may be null, which setMAC rejects.
        if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
            String address = data.getExtras().getString("device_address");
            switch (requestCode) {
                case ANT_SEARCH:
                    setAnt();
                    break;
                case GPS_MAC:
                    // For each device type, the matching tracker is started only when its tracking
                    // setting is on. This happens before setMAC saves the new address.
                    if (Aplicacion.instance.settings.trackLoggerOnExternalGps)
                        TrackLogger.getInstance().tryRestart();
                    setMAC(address, "externalGps", R.string.pref_app_extgps_sum);
                    break;
                case AIS_MAC:
                    if (Aplicacion.instance.settings.aisTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.AIS);
                    setMAC(address, "externalAis", R.string.pref_app_extais_sum);
                    break;
                case HRLE_MAC:
                    if (Aplicacion.instance.settings.heartLoggerTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.HEARTLOGGER);
                    setMAC(address, "heartMonitorLE", R.string.pref_hr_selec);
                    break;
                case TEMPO_DISCLE_MAC:
                    if (Aplicacion.instance.settings.tempeHumidityTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.TEMPE_HUME);
                    // Choosing this sensor also switches on the humidity, temperature and pressure
                    // dashboard items.
                    setMAC(address, "tempeLE", R.string.pref_cscle_mac_sum, "dash_humedad_bt", "dash_temp_bt", "dash_bar_bt");
                    break;
                case CSCLE_MAC:
                    if (Aplicacion.instance.settings.cadenceSpeedTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.CADENCESPEED);
                    setMAC(address, "cscLE", R.string.pref_cscle_mac_sum);
                    break;
                case CSCLE_MAC2:
                    if (Aplicacion.instance.settings.cadenceSpeedTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.CADENCESPEED);
                    setMAC(address, "cscLE2", R.string.pref_cscle_mac2_sum);
                    break;
                case BARO_TEMPELE_MAC:
                    if (Aplicacion.instance.settings.baroTempTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.BARO_TEMP);
                    // This sensor turns on the temperature and pressure dashboard items, but not
                    // humidity.
                    setMAC(address, "barteLE", R.string.pref_cscle_mac_sum, "dash_temp_bt", "dash_bar_bt");
                    break;
                case TPMS1LE_MAC:
                    if (Aplicacion.instance.settings.tpmsTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.TPMS);
                    setMAC(address, "tpms1LE", R.string.pref_cscle_mac_sum);
                    break;
                case TPMS2LE_MAC:
                    if (Aplicacion.instance.settings.tpmsTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.TPMS);
                    setMAC(address, "tpms2LE", R.string.pref_cscle_mac_sum);
                    break;
                case TPMS3LE_MAC:
                    if (Aplicacion.instance.settings.tpmsTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.TPMS);
                    setMAC(address, "tpms3LE", R.string.pref_cscle_mac_sum);
                    break;
                case TPMS4LE_MAC:
                    if (Aplicacion.instance.settings.tpmsTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.TPMS);
                    setMAC(address, "tpms4LE", R.string.pref_cscle_mac_sum);
                    break;
                case CYCLE_POWERLE_MAC:
                    if (Aplicacion.instance.settings.cyclePowerTracking)
                        Aplicacion.instance.tracker.startService(TrackerService.TrackerType.CYCLE_POWER);
                    setMAC(address, "cycleLE", R.string.pref_cscle_mac_sum);
                    break;
                // The NTRIP picker returns a mount name and a flag. Both are applied only when a
                // mount came back; a missing "req_gga" reads as false.
                case 843:
                    String mount = data.getExtras().getString("ntrip_mount");
                    if (mount != null) {
                        Preference pref = findPreference("ntrip_mount");
                        if (pref != null) {
                            // The store is written directly and the summary overwritten, so the
                            // edit field shows the new mount without opening its dialog.
                            pref.getSharedPreferences().edit().putString("ntrip_mount", mount).apply();
                            ((MyEditTextPreferenceX) pref).overwriteSummary(mount);
                        }
                        boolean req = data.getExtras().getBoolean("req_gga");
                        pref = findPreference("ntrip_requiresgga");
                        if (pref != null)
                            ((CheckBoxPreference) pref).setChecked(req);
                    }
                    break;
            }
        }
    }

    /**
     * The layout must be inflated before goSensorsPreferences runs; otherwise every findPreference
     * returns null and nothing gets wired.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        super.onCreatePreferences(bundle, s);
        setPreferencesFromResource(Aplicacion.instance.settings.liteUi ? R.xml.preferences_sensors_lite : R.xml.preferences_sensors, s);
        goSensorsPreferences();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        recursivePermissionsCounter++;
        if (requestCode == PHYISCAL_ACTIVITY) {

            CheckBoxPreference recStps = (CheckBoxPreference) findPreference("rec_stps");

            // An empty result array counts as a denial. The request is raised again through
            // ActivityNav and the step-recording box is unchecked to match the missing permission.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ActivityNav.requestSinglePermission(getActivity(), Manifest.permission.ACTIVITY_RECOGNITION, PHYISCAL_ACTIVITY, false, null, recursivePermissionsCounter > 7);
                recStps.setChecked(false);
            } else recStps.setChecked(true);
        } else if (requestCode == 21) { // bluetooth permision
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                ActivityNav.requestMultiplePermissions(getActivity(), new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                }, 21, false, null, recursivePermissionsCounter > 7);
        }

        recursivePermissionsCounter--;
    }

}
