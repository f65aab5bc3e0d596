/*
 * Shows a dialog that lets the user either go straight to a waypoint or plan a route to it,
 * choosing a routing mode and the profile lists that mode offers. show builds a per-mode
 * SpinnerConfig table and three dropdowns. applyMode rebuilds the vehicle and type dropdowns
 * whenever the mode changes, falling back to mode 0 when a mode is locked or unavailable. On
 * accept, navigate either calls the NavigateCallback or builds a two-point track from the current
 * location and hands it, with the mode and profile strings, to the RouteCallback. The field
 * selectedMode, set by applyMode, decides which preference keys savePreferences writes.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityLogin;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;
import com.nortanex.amazingspinner.AmazingSpinner;

import java.io.File;
import java.util.Date;

public class RouteDialog {

    /**
     * Receives the route built in navigate (start at the current location, end at the chosen
     * waypoint), the mode position and the profile strings; profileSub may be null.
     */
    public interface RouteCallback {
        void onRouteSelected(Track track, int selectedMode, String profileMain, String profileSub);
    }

    /**
     * Called instead of route planning when the direct-to option is checked on accept.
     */
    public interface NavigateCallback {
        void onReady();
    }

    /**
     * Value lists that navigate indexes with the vehicle dropdown's position to produce the main
     * and sub profile strings for a mode.
     */
    public String[] ntEntries;
    public String[] brouterEntries;
    public String[] brouterOnEntries;
    public String[] brouterSubEntries;

    /**
     * True only when the loaded RouteSettings hold both vehicles and weightings; resetGraphHopper
     * falls back to mode 0 when it is false.
     */
    public boolean graphHopperAvailable;
    /**
     * Four per-mode dropdown setups indexed by mode: entries and types fill the dropdowns, while
     * entriesKey and typesKey name the preferences that keep the chosen positions.
     */
    public RoutePlannerActivityFragment.SpinnerConfig[] profiles;

    public DropdownController modeSpinner;
    public DropdownController vehicleSpinner;
    public DropdownController typeSpinner;
    public View brouterTypeLabel;
    /**
     * Mode accepted by applyMode after its checks, which can differ from the one requested;
     * savePreferences uses it to pick the keys.
     */
    public int selectedMode;

    /**
     * Builds and shows the dialog. The profile table and dropdowns must be set before applyMode
     * runs near the end, because applyMode reads profiles and replaces vehicleSpinner.
     */
    public void show(
            final ActivityMap2 m,
            final Waypoint wp,
            final NavigateCallback onReady,
            final RouteCallback onRouteSelected) {

        final View v = View.inflate(m, R.layout.dialog_navto, null);
        ntEntries = m.getResources().getStringArray(R.array.entries_route_mq3_nt);
        File profdir = new File("/storage/emulated/0/Android/media/btools.routingapp/brouter/profiles2/OM_MTB.brf");

        // The offline list is used only when the setting is on and that profile file exists; it
        // leaves brouterSubEntries null, which later hides the type list for mode 0.
        if (Aplicacion.instance.settings.brouterOffline && profdir.exists()) {
            brouterEntries = m.getResources().getStringArray(R.array.entries_route_vh_br_off);
            brouterSubEntries = null;
        } else {
            brouterEntries = m.getResources().getStringArray(R.array.entries_route_mod_no_broute);
            brouterSubEntries = m.getResources().getStringArray(R.array.entries_route_mod2_no_broute);
        }

        brouterOnEntries = m.getResources().getStringArray(R.array.entries_route_vh_br_on);
        SharedPreferences pref = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);

        profiles = new RoutePlannerActivityFragment.SpinnerConfig[4];

        profiles[0] = new RoutePlannerActivityFragment.SpinnerConfig();
        // Slot 0 gets a types list only together with brouterSubEntries, so mode 0 shows a second
        // dropdown exactly when navigate has a sub-profile list to index.
        if (brouterSubEntries != null) {
            profiles[0].entries = m.getResources().getStringArray(R.array.entries_route_mq5);
            profiles[0].types = m.getResources().getStringArray(R.array.entries_route_mod2);
        } else {
            profiles[0].entries = m.getResources().getStringArray(R.array.entries_route_mq7);
        }
        profiles[0].entriesKey = "_sp11_val";
        profiles[0].typesKey = "_sp22_val";

        profiles[RoutePlannerActivityFragment.MODE_OFFLINE] = new RoutePlannerActivityFragment.SpinnerConfig();
        profiles[RoutePlannerActivityFragment.MODE_OFFLINE].entries = m.getResources().getStringArray(R.array.entries_route_mq7);
        profiles[RoutePlannerActivityFragment.MODE_OFFLINE].entriesKey = "_sp4_val";

        profiles[RoutePlannerActivityFragment.MODE_GRAPHHOPPER] = new RoutePlannerActivityFragment.SpinnerConfig();
        profiles[RoutePlannerActivityFragment.MODE_GRAPHHOPPER].entries = m.getResources().getStringArray(R.array.entries_route_mq5);
        profiles[RoutePlannerActivityFragment.MODE_GRAPHHOPPER].entriesKey = "_sp1_val";

        profiles[RoutePlannerActivityFragment.MODE_BROUTER] = new RoutePlannerActivityFragment.SpinnerConfig();
        profiles[RoutePlannerActivityFragment.MODE_BROUTER].entriesKey = "_sp14_val";
        profiles[RoutePlannerActivityFragment.MODE_BROUTER].typesKey = "_sp24_val";

        RouteSupport.RouteSettings settings = RouteSupport.loadSettings();
        // Both lists must be present. Splitting on commas turns e.g. "car,bike" into two entries;
        // without them the slot gets empty arrays, so its types is never null.
        graphHopperAvailable = settings.vehicles != null && settings.weightings != null;
        if (graphHopperAvailable) {
            profiles[RoutePlannerActivityFragment.MODE_BROUTER].entries = settings.vehicles.split(",");
            profiles[RoutePlannerActivityFragment.MODE_BROUTER].types = settings.weightings.split(",");
        } else {
            profiles[RoutePlannerActivityFragment.MODE_BROUTER].entries = new String[0];
            profiles[RoutePlannerActivityFragment.MODE_BROUTER].types = new String[0];
        }

        brouterTypeLabel = v.findViewById(R.id.sp_tipo_brouter_t);
        final TextInputLayout lneUsr = v.findViewById(R.id.spinner3_p);

        // Restores the last mode from _sp3_val; Math.max turns a negative stored value into 0. The
        // lite build supplies two icons instead of four.
        modeSpinner = new DropdownController((AmazingSpinner) v.findViewById(R.id.spinner3), lneUsr,
                m.getResources().getStringArray(R.array.entries_route_mod3_tool),
                BuildFlags.lite ?
                        new int[]{R.drawable.botones_phone, R.drawable.botones_phone} :
                        new int[]{R.drawable.botones_phone, R.drawable.maps_online, R.drawable.maps_online, R.drawable.botones_phone},
                Math.max(0, pref.getInt("_sp3_val", 0)));

        final TextInputLayout lneVeh = v.findViewById(R.id.sp_veh_brouter_il);
        final TextInputLayout lneMod = v.findViewById(R.id.sp_tipo_brouter_t);

        // Initial vehicle and type dropdowns. applyMode below replaces vehicleSpinner at once, but
        // replaces typeSpinner only for modes that have types, so otherwise this one stays.
        vehicleSpinner = new DropdownController((AmazingSpinner) v.findViewById(R.id.sp_veh_brouter),
                m.getResources().getStringArray(R.array.entries_route_mod),
                Math.max(0, pref.getInt("_sp11_val", 0)));
        typeSpinner = new DropdownController((AmazingSpinner) v.findViewById(R.id.sp_tipo_brouter),
                m.getResources().getStringArray(R.array.entries_route_mod2),
                Math.max(0, pref.getInt("_sp22_val", 0)));

        // All three fields start disabled; the radio group listener enables them only while
        // rb_navto is checked.
        lneUsr.setEnabled(false);
        lneVeh.setEnabled(false);
        lneMod.setEnabled(false);

        modeSpinner.setListener(mode -> onModeChanged(m, v, mode));
        // Applies the restored mode once, so the dropdowns match it before the user changes
        // anything.
        applyMode(m, Math.max(0, modeSpinner.getSelectedIndex()), v);

        ((RadioGroup) v.findViewById(R.id.rg_n))
                .setOnCheckedChangeListener((group, checkedId) -> updateFieldsEnabled(lneUsr, lneVeh, lneMod, group, checkedId));

        // If the GPS is off, tracking is started so navigate can find a current location; the
        // cancel button stops it again through showCancelWarning.
        boolean hasFixFirst = Aplicacion.instance.settings.gpsActive;
        if (!hasFixFirst) {
            TrackLogger.getInstance().beginTracking(false, 3);
        }

        DialogFactory dlg = new DialogFactory.Builder(m)
                .setCustomView(v)
                .setConfirmButtonRes(R.string.aceptar, (dialog, which) ->
                        onAcceptClicked(v, m, wp, onReady, onRouteSelected, dialog, which))
                .setCancelButtonRes(R.string.cancel, (dialog, which) ->
                        showCancelWarning(hasFixFirst, dialog, which))
                .create();

        // Outside touches don't close the dialog, so a stray tap can't dismiss it without the
        // button handlers running.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    public void onModeChanged(ActivityMap2 m, View v, int mode) {
        applyMode(m, mode, v);
    }

    /**
     * Enables the three fields together only for rb_navto; any other checked id disables them.
     */
    public static void updateFieldsEnabled(TextInputLayout lneUsr, TextInputLayout lneVeh, TextInputLayout lneMod, RadioGroup group, int checkedId) {
        lneUsr.setEnabled(checkedId == R.id.rb_navto);
        lneVeh.setEnabled(checkedId == R.id.rb_navto);
        lneMod.setEnabled(checkedId == R.id.rb_navto);
    }

    /**
     * Checks the requested mode and falls back to 0 when it is locked or unavailable; a value
     * matching no branch leaves selectedMode as it was. It then rebuilds the vehicle dropdown, and
     * the type dropdown when the mode has types, restoring their saved positions.
     */
    public void applyMode(final ActivityMap2 m, final int mode, final View v) {

        final int[] icons = new int[]{R.drawable.car_fast, R.drawable.car_notolls, R.drawable.car_eco,
                R.drawable.fast_bike, R.drawable.mtb, R.drawable.walking, R.drawable.running,
                R.drawable.trekking, R.drawable.climbing, R.drawable.shortest};

        int[] icons2 = new int[]{R.drawable.car_fast, R.drawable.walking, R.drawable.fast_bike};

        // GraphHopper needs the unlocked build flag or a gold subscription; otherwise an info
        // dialog shows and the mode drops to 0.
        if (mode == RoutePlannerActivityFragment.MODE_GRAPHHOPPER) {
            if (BuildFlags.unlocked || SubscriptionUtil.hasGoldSubscription()) {
                selectedMode = RoutePlannerActivityFragment.MODE_GRAPHHOPPER;
            } else {
                MessageDialogFragment.newInstance(m.getString(R.string.graphhopper_on),
                        m.getString(R.string.subs_sum, m.getString(R.string.graphhopper_on)), false).showDialog(m.getSupportFragmentManager(), "info", true);

                modeSpinner.setSelection(0);
                selectedMode = 0;
            }
        } else if (mode == 0) {
            selectedMode = 0;
        } else if (mode == RoutePlannerActivityFragment.MODE_BROUTER) {
            // The warning's callback, resetGraphHopper, can still switch back to mode 0 after this
            // mode is set if no GraphHopper settings exist.
            EventLogger.showOnce(Aplicacion.instance.getString(R.string.warn_grapp_off), "gh_wrn_of", m, () -> resetGraphHopper(m, v));
            selectedMode = RoutePlannerActivityFragment.MODE_BROUTER;
        } else if (mode == RoutePlannerActivityFragment.MODE_OFFLINE) {
            // Offline mode needs stored credentials; without them the mode drops to 0 and a dialog
            // offers login or the website.
            if (Aplicacion.instance.hasCredentials()) {
                selectedMode = RoutePlannerActivityFragment.MODE_OFFLINE;
            } else {
                modeSpinner.setSelection(0);
                selectedMode = 0;

                DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(m)
                        .setTheme(1)
                        .setMessage(R.string.only_sicami)
                        .setPositiveButton(R.string.login, (dialogInterface, i) -> openLogin(m, dialogInterface, i))
                        .setNegativeButton(R.string.go_sicami, (dialogInterface, i) -> openWebsite(m, dialogInterface, i))
                        .setCancelable(true);
                DialogWrapper dlg = builder.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        }

        // full icon set for the offline mode and for the basic mode without a second list
        boolean hideVeh = selectedMode == RoutePlannerActivityFragment.MODE_OFFLINE || (selectedMode == 0 && profiles[selectedMode].types == null);
        // short icon set for GraphHopper and for the basic mode with a second list
        boolean hideVeh2 = selectedMode == RoutePlannerActivityFragment.MODE_GRAPHHOPPER || (selectedMode == 0 && !hideVeh);

        // Brings the dropdown in line with selectedMode, which matters after a fallback to 0.
        modeSpinner.setSelection(selectedMode);

        SharedPreferences pref = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);

        // Worked cases: mode 0 with types gives icons2, mode 0 without types gives the full icons,
        // and MODE_BROUTER sets neither flag, so its dropdown gets null icons.
        int[] iconSet = hideVeh2 ? icons2 : (hideVeh ? icons : null);

        // A new controller is built on each call, using this mode's entries and the position saved
        // under its entriesKey.
        vehicleSpinner = new DropdownController(
                (AmazingSpinner) v.findViewById(R.id.sp_veh_brouter),
                (TextInputLayout) v.findViewById(R.id.sp_veh_brouter_il),
                profiles[selectedMode].entries,
                iconSet,
                Math.max(0, pref.getInt(profiles[selectedMode].entriesKey, 0)));

        // MODE_BROUTER always has a types array, possibly empty; the offline and GraphHopper slots
        // have none, so their label is hidden.
        if (profiles[selectedMode].types != null) {
            brouterTypeLabel.setVisibility(View.VISIBLE);
            typeSpinner = new DropdownController(
                    (AmazingSpinner) v.findViewById(R.id.sp_tipo_brouter),
                    profiles[selectedMode].types,
                    Math.max(0, pref.getInt(profiles[selectedMode].typesKey, 0)));
        } else {
            brouterTypeLabel.setVisibility(View.GONE);
        }
    }

    public static void openLogin(ActivityMap2 m, DialogInterface dialogInterface, int i) {
        m.startActivity(new Intent(m, ActivityLogin.class));
    }

    /**
     * Any exception from starting the viewer, such as no app able to open the link, is swallowed.
     */
    public static void openWebsite(ActivityMap2 m, DialogInterface dialogInterface, int i) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse("https://maps-cloud.example"));
        try {
            m.startActivity(viewIntent);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Runs as the BRouter warning's callback. Without GraphHopper settings it shows a toast and
     * reapplies mode 0; otherwise it changes nothing.
     */
    public void resetGraphHopper(ActivityMap2 m, View v) {
        if (!graphHopperAvailable) {
            Aplicacion.instance.showToastResourceOnMain(R.string.no_gh_off, 0, 3);
            modeSpinner.setSelection(0);
            applyMode(m, 0, v);
        }
    }

    /**
     * Undoes the tracking started in show: the logger stops only if the GPS was not active when
     * the dialog opened.
     */
    public static void showCancelWarning(boolean hadFixBefore, DialogInterface dlg, int arg) {
        if (!hadFixBefore) {
            TrackLogger.getInstance().stopRecording(0, null, false);
        }
    }

    public void onAcceptClicked(View v, ActivityMap2 m, Waypoint wp,
                                NavigateCallback onReady, RouteCallback onRouteSelected,
                                DialogInterface dlg, int arg) {

        // The rb_directto radio decides which of navigate's two paths runs.
        boolean isDirectTo = ((RadioButton) v.findViewById(R.id.rb_directto)).isChecked();
        navigate(isDirectTo, m, wp, onReady, onRouteSelected);
    }

    public void navigate(boolean isDirectTo, ActivityMap2 m, Waypoint wp,
                         NavigateCallback onReady, RouteCallback onRouteSelected) {
        // Direct-to only calls onReady and saves nothing. Otherwise a current location is
        // required; without one a toast shows and nothing is saved or reported.
        if (isDirectTo) {
            onReady.onReady();
        } else {
            Location loc = GpsTracker.getInstance().getBestLastLocation(true);
            if (loc == null) {
                m.safeToast(R.string.no_curr_point, 3);
                return;
            }
            // Preferences are saved only once a location exists, so a failed attempt keeps the
            // earlier choices.
            savePreferences();

            Track routeNew = new Track();
            Waypoint wpul = new Waypoint(routeNew, 0,
                    0, loc.getLongitude(),
                    loc.getLatitude(), 0, new Date(), 0, "", "");
            // The current position goes in first and the target second, so the track runs from
            // here to the waypoint.
            routeNew.getWaypoints().add(wpul);
            routeNew.getWaypoints().add(wp);

            // The mode is read again from the dropdown into a local that shadows the field, so the
            // callback gets the dropdown's current position.
            int selectedMode = Math.max(0, modeSpinner.getSelectedIndex());
            String profileMainS = null, profileSubS = null;

            if (selectedMode == RoutePlannerActivityFragment.MODE_GRAPHHOPPER || selectedMode == RoutePlannerActivityFragment.MODE_BROUTER) {
                if (selectedMode == RoutePlannerActivityFragment.MODE_GRAPHHOPPER) {
                    String profileSubS2 = Aplicacion.locale.toString();
                    // Locale strings longer than five characters are cut, e.g. "sr_RS_#Latn"
                    // becomes "sr_RS"; shorter ones such as "en" pass unchanged.
                    profileSubS2 = (profileSubS2.length() > 5) ? profileSubS2.substring(0, 5) : profileSubS2;

                    // The vehicle position indexes ntEntries; a -1 position is clamped to 0.
                    profileMainS = ntEntries[Math.max(0, vehicleSpinner.getSelectedIndex())];
                    profileSubS = profileSubS2;
                } else {
                    // For MODE_BROUTER the displayed texts themselves become the profiles.
                    profileMainS = vehicleSpinner.getSelectedItem();
                    profileSubS = typeSpinner.getSelectedItem();
                }
            } else if (selectedMode == 0) {
                // Mode 0 maps positions into brouterEntries, and into brouterSubEntries only when
                // that list exists, so profileSub stays null for the offline list.
                if (brouterSubEntries != null) {
                    profileMainS = brouterEntries[Math.max(0, vehicleSpinner.getSelectedIndex())];
                    profileSubS = brouterSubEntries[Math.max(0, typeSpinner.getSelectedIndex())];
                } else {
                    profileMainS = brouterEntries[Math.max(0, vehicleSpinner.getSelectedIndex())];
                }
            } else {
                // Any other mode, including the offline one, maps into brouterOnEntries and sends
                // no sub profile.
                profileMainS = brouterOnEntries[Math.max(0, vehicleSpinner.getSelectedIndex())];
            }

            onRouteSelected.onRouteSelected(routeNew, Math.max(0, modeSpinner.getSelectedIndex()), profileMainS, profileSubS);
        }
    }

    /**
     * Writes the mode position, then the vehicle and type positions, under the keys of the field
     * selectedMode's slot; slots without a typesKey skip the type write. apply() stores
     * asynchronously. show and applyMode read these keys back on the next opening.
     */
    public void savePreferences() {
        SharedPreferences pref = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("_sp3_val", Math.max(0, modeSpinner.getSelectedIndex()));
        editor.putInt(profiles[selectedMode].entriesKey, Math.max(0, vehicleSpinner.getSelectedIndex()));
        if (profiles[selectedMode].typesKey != null) {
            editor.putInt(profiles[selectedMode].typesKey, Math.max(0, typeSpinner.getSelectedIndex()));
        }
        editor.apply();
    }
}
