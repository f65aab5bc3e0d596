/*
 * Builds the integration settings screen, which links accounts and sets up uploads and sync for
 * several external platforms. onCreatePreferences inflates a full or lite XML layout and then runs
 * one setup method per area (auto upload, SICAMI sync, OruxMaps login, Drive, Strava, OSM). Each
 * setup method looks preferences up by key and attaches click or change listeners, mostly through
 * the null-tolerant setPreference helper. Login and logout flows end in onActivityResult, which
 * uses the request code to pick a branch and update stored prefs, summaries and enabled states.
 * Drive state is shared between setDrivePreferences and onActivityResult through the is_drv_log
 * and drv_acc default prefs.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityLogin;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmaps.misviews.preferences.ListPreferenceMultiSelectX;
import com.obdera.oruxmaps.workers.DriveWorker;
import com.obdera.oruxmaps.workers.SicamiSyncWorker;
import com.obdera.oruxmapsIGN.R;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.CheckListDialogs;
import unnamed.DriveLoginHelper;
import unnamed.DialogWrapper;
import unnamed.EventLogger;
import unnamed.HtmlFormat;
import unnamed.OsmAuthHelper;
import unnamed.ProfileUtils;
import unnamed.StravaAuth;
import unnamed.WptFolders;

/**
 * Preference screen for account links and sync options; each key constant below must match a key
 * in the inflated preference XML, or the lookups return null and that setup step is skipped.
 */
public class FragmentPreferencesIntegration extends FragmentPreferencesAbstract {
    private static final String log_driv = "log_driv";
    private static final String logout_driv = "logout_driv";
    private static final String do_drv_bk = "do_drv_bk";
    private static final String forz_driv = "forz_driv";
    private static final String screen_strava_ = "screen_strava_";
    private static final String screen_strava_2 = "screen_strava_2";
    private static final String is_drv_log = "is_drv_log";
    private static final String drv_acc = "drv_acc";
    private static final String rest_driv = "rest_driv";
    private static final String drv_hod = "drv_hod";
    private static final String drive_wrn = "drive_wrn";
    private static final String screen_osm_ = "screen_osm_";
    private static final String screen_osm_2 = "screen_osm_2";
    private static final String show_osm = "show_osm";

    /**
     * Shows a one-button dialog whose message is formatted with the given platform list, telling
     * the user those platforms still need configuring.
     */
    private void alertLogin(String plataforma){
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(getContext());
        builder.setPositiveButton(R.string.ok, null)
                .setMessage(getString(R.string.err_conf_us, plataforma))
                .setTheme(1)
                .create()
                .show();
    }

    // Returns the comma separated list of selected platforms that are not configured yet
    private String autoUpload(Object newValue){
        // A null selection counts as nothing missing, so the empty result lets the change go
        // through.
        if (newValue==null) return "";
        String sep = newValue.toString();
        // The multi-select value arrives as one comma-separated string, so each name is split out
        // and trimmed before matching.
        String[] sepAr = sep.split(",");
        SharedPreferences profilePrefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        StringBuilder lastPlatform = new StringBuilder();
        for (String plataforma: sepAr){
            String plataformaTrim = plataforma.trim();
            // Empty pieces, for example from a trailing comma, are skipped rather than reported.
            if (plataformaTrim.isEmpty()) continue;
            boolean isConf = false;
            // A platform counts as configured if it has a stored token, login or credentials, or a
            // non-empty user name in the current profile's prefs; IBP index needs nothing. Any
            // name not matched by a case leaves isConf false, so it is reported as unconfigured.
            switch(plataformaTrim){
                case "OpenStreetMaps":
                    if (TokenStore.loadToken(Aplicacion.instance, "OSM_STATS_PREFERENCES") != null) isConf = true;
                    break;
                case "Strava":
                    if (StravaAuth.loadStoredLogin(Aplicacion.instance) != null) isConf = true;
                    break;
                case "OruxMaps/SICAMI":
                case "SICAMI":
                case "OruxMaps":
                    if (Aplicacion.instance.hasCredentials()) isConf = true;
                    break;
                case "Trainingstagebuch":
                    if (!profilePrefs.getString("trainingstagebuch_user","").isEmpty()) isConf = true;
                    break;
                case "VeloHero":
                    if (!profilePrefs.getString("velohero_user","").isEmpty()) isConf = true;
                    break;
                case "MapMyTracks":
                    if (!profilePrefs.getString("mapmytracks_user","").isEmpty()) isConf = true;
                    break;
                case "WikiRutas":
                    if (!profilePrefs.getString("wikirutas_user","").isEmpty()) isConf = true;
                    break;
                case "IBP index":
                    isConf = true;
                    break;
            }
            // Each unconfigured name is added with a trailing ", " separator.
            if (!isConf) lastPlatform.append(plataformaTrim).append(", ");
        }

        // Drops the last ", ". Example: "Strava, VeloHero, IBP index" with no Strava login and an
        // empty velohero_user builds "Strava, VeloHero, " and returns "Strava, VeloHero"; if all
        // are configured the result is "".
        if (lastPlatform.length()>0){
            return lastPlatform.substring(0,lastPlatform.length()-2);
        } else return lastPlatform.toString();
    }

    private void setAutoIntegration(){
        Preference prefAutoInt = findPreference("auto_integration");
        if (prefAutoInt!=null){
            // Returning false rejects the new selection, so the stored value stays unchanged until
            // every chosen platform is configured.
            prefAutoInt.setOnPreferenceChangeListener((preference, newValue) -> {
                String lastPlatform = autoUpload(newValue);
                if (!lastPlatform.isEmpty()){
                    alertLogin(lastPlatform);
                    return false;
                } else return true;
            });
        }
    }

    /**
     * Wires the Drive account, sync, restore, logout, hour and backup preferences; is_drv_log
     * decides which of them start enabled.
     */
    private void setDrivePreferences() {
        SharedPreferences sharedPreferences = ProfileUtils.getDefaultPrefs();
        // Read once at setup; onActivityResult later flips the same enabled states directly when a
        // login or logout result arrives.
        final boolean isDriv = sharedPreferences.getBoolean(is_drv_log, false);

        final Preference prefLogDri = findPreference(log_driv);
        if (prefLogDri!=null) {
            String account = ProfileUtils.getDefaultPrefs().getString(drv_acc, null);
            // Without a saved account the summary keeps whatever the XML defines.
            if (account!=null) prefLogDri.setSummary(toHtml(account));
            prefLogDri.setOnPreferenceClickListener(preference -> {
                // Passes the drive_wrn key and a callback that opens the account login, so the
                // login is reached through EventLogger.showOnce.
                EventLogger.showOnce(getString(R.string.drive_warn), drive_wrn, getActivity(),
                        () -> DriveLoginHelper.openAccountLogin(this));
                return true;
            });
        }
        setPreference(forz_driv, isDriv, preference -> {
            DriveLoginHelper.syncDrive();
            return true;
        }, null);
        // Restore asks for confirmation first; only the OK button calls
        // DriveLoginHelper.stopDrive.
        setPreference(rest_driv, isDriv, preference -> {
            DialogWrapper gp = new DialogWrapper.DialogBuilder(getContext())
                    .setTheme(3)
                    .setTitle(R.string.are_you_sure)
                    .setMessage(R.string.do_restore)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> DriveLoginHelper.stopDrive())
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // The dialog cannot be dismissed by touching outside or pressing back, so the user
            // must pick OK or Cancel.
            gp.setCanceledOnTouchOutside(false);
            gp.setCancelable(false);
            gp.show();
            return true;
        }, null);
        setPreference(logout_driv, isDriv, preference -> {
            DriveLoginHelper.openLogout(this);
            return true;
        }, null);
        // The hour preference stays enabled whatever the login state, and gets only a validating
        // change listener.
        setPreference(drv_hod, true, null, (preference, newValue) -> {
            try {
                int v = Integer.parseInt(newValue.toString());
                // Only values that parse as an int and are from 0 to 23 are accepted. Unparsable or
                // null input ends in the catch and is rejected.
                return v >= 0 && v <= 23;
            } catch (Exception ignored) {
                return false;
            }
        });
        // Switching the backup off cancels the delayed backup through DriveWorker; switching it on
        // is accepted with no further action here.
        setPreference(do_drv_bk, isDriv, null, (preference, newValue) -> {
            if (!(boolean) newValue) {
                DriveWorker.cancelBackupDelay();
            }
            return true;
        });

    }

    /**
     * Also called again after request 666 returns, so the login entry becomes disabled once
     * credentials exist.
     */
    private void setLoginOrux(){
        Preference loginOX = findPreference("login_oruxs");
        if (loginOX!=null){
            if (Aplicacion.instance.hasCredentials()){
                // With credentials already present the entry is disabled and gets no click
                // listener.
                loginOX.setEnabled(false);
            } else {
                loginOX.setOnPreferenceClickListener(preference -> {
                    // The result comes back to onActivityResult under request code 666.
                    startActivityForResult(new Intent(getActivity(), ActivityLogin.class), 666);
                    return true;
                });
            }
        }
    }

    /**
     * Refreshes the Strava account summary from the stored token; also used as the callback after
     * Strava logout and authorization.
     */
    private void setLoginPreference(){
        Preference prefAccountStrava = findPreference(screen_strava_);
        if (prefAccountStrava != null ){
            final TokenStore.StoredToken storedToken = TokenStore.loadToken(getContext(), "STRAVA_STATS_PREFERENCES");
            if( storedToken != null && storedToken.userName != null)
                prefAccountStrava.setSummary( toHtml( storedToken.userName ));
            else   prefAccountStrava.setSummary(R.string.strava_account_sum);
        }

    }

    /**
     * Runs the text through HtmlFormat.format before Html.fromHtml, so account names show in the
     * formatted style used for summaries.
     */
    private Spanned toHtml(String s) {
        return Html.fromHtml(HtmlFormat.format(s, true));
    }

    private void setStravaPreferences() {
        setLoginPreference();

        setPreference(screen_strava_, true, preference -> {
            StravaAuth.startLoginIfNeeded(this);
            return true;
        }, null);
        setPreference(screen_strava_2, true, preference -> {
            // After logout setLoginPreference runs, resetting the summary to the default text.
            StravaAuth.logout(this, this::setLoginPreference);
            return true;
        }, null);
    }

    private void setOSMPreferences() {
        Preference prefAccic = findPreference(screen_osm_);
        if (prefAccic != null) {
            TokenStore.StoredToken storedToken = TokenStore.loadToken(getContext(), "OSM_STATS_PREFERENCES");

            // A stored token with no user name falls back to OsmAuthHelper.consumeOsmUsername;
            // without a stored token user stays null and the summary is left as is.
            String user = null;
            if( storedToken != null) {
                user = storedToken.userName;
                if( user == null || user.length() == 0)
                    user = OsmAuthHelper.consumeOsmUsername();
            }

            if (user != null && user.length() > 0)
                prefAccic.setSummary(toHtml(user));

            prefAccic.setOnPreferenceClickListener(preference -> {
                OsmAuthHelper.checkOsmLogin(this);
                return true;
            });
        }
        Preference prefShow = findPreference(show_osm);
        if (prefShow != null) {
            // Appends the no_osm_us text to the base summary of the show_osm entry.
            prefShow.setSummary(getString(R.string.pref_show_osm_sum) + " " + getString(R.string.no_osm_us));
        }
        setPreference(screen_osm_2, true, preference -> {
            OsmAuthHelper.unlinkOsm(this);
            return true;
        }, null);
        // This check comes after the summary above is set, so on versions below Android O the
        // o_required text replaces it and the entry is disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            prefShow = findPreference(show_osm);
            if (prefShow != null) {
                prefShow.setEnabled(false);
                prefShow.setSummary(getString(R.string.o_required));
            }
        }
    }

    /**
     * Finds a preference by key and always applies the enabled status. A null listener leaves that
     * listener untouched, and a missing key (for example in the lite layout) skips everything.
     */
    private void setPreference(String id, boolean status, Preference.OnPreferenceClickListener onPreferenceClickListener, Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
        Preference preference = findPreference(id);
        if (preference != null) {
            preference.setEnabled(status);
            if (onPreferenceClickListener != null)
                preference.setOnPreferenceClickListener(onPreferenceClickListener);
            if (onPreferenceChangeListener != null)
                preference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        }
    }

    private void setSicamiAutoSync(){
        Preference prefS = findPreference("fold_sync_now");
        if (prefS!=null){

            // Without a valid session the entry is disabled, but its listener is still attached
            // for when it is enabled.
            if (!Aplicacion.instance.getSession().isValid()){
                prefS.setEnabled(false);
            }

            prefS.setOnPreferenceClickListener(preference -> {
                DialogWrapper mDialog = new DialogWrapper.DialogBuilder(getContext())
                        .setTheme(3)
                        .setTitle(R.string.auto_sync_sic)
                        .setMessage(R.string.do_sicami_sync)
                        .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                            // On Yes the sync is started at once and a short toast confirms the
                            // launch.
                            SicamiSyncWorker.runSyncNow();
                            Aplicacion.instance.showToastResourceOnMain(R.string.launch_sicami_sync, Toast.LENGTH_SHORT, 4);
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                mDialog.show();
                return true;
            });
        }
        Preference prefAutosync = findPreference("full_sync_sica");
        if (prefAutosync!=null){
            if (!Aplicacion.instance.getSession().isValid()){
                prefAutosync.setEnabled(false);
            }
            // Turning auto sync on schedules periodic work with the arguments 60*3 (180) and 24;
            // turning it off cancels the sync work.
            prefAutosync.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean sync = (boolean)newValue;
                if (sync) SicamiSyncWorker.schedulePeriodicSync(60*3, 24);
                else SicamiSyncWorker.cancelSyncWork();
                return true;
            });
        }
        Preference prefFolSync = findPreference("fold_sync");
        if (prefFolSync!=null){
            // folIds and folNames are read as parallel arrays, and index i of one matches index i
            // of the other.
            final String[] folIds = WptFolders.getFolderIds();
            final String[] folNames = WptFolders.getFolderNames();
            // When no set is stored, the default is a one-element set holding
            // WptFolders.validFolder("--@").
            final Set<String> sync = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName)
                    .getStringSet("sicami_sync_fol",
                            new TreeSet<>(Collections.singletonList(WptFolders.validFolder("--@"))));
            // fch holds one checked flag per folder and is shared with the click listener below as
            // the dialog's initial state.
            final boolean[] fch = new boolean[folIds.length];
            // The filter fills fch[i] as a side effect while selecting names; the collect
            // evaluates every index, so fch is complete before any click. Example: ids [a,b,c]
            // with stored set {b} gives fch [false,true,false] and the summary shows only b's
            // name.
            setSummary(prefFolSync,
                    R.string.fol_sync_sum,
                    IntStream.range(0, folIds.length)
                            .filter(i -> fch[i] = sync.contains(folIds[i]))
                            .mapToObj(i -> folNames[i])
                            .collect(Collectors.joining(", ")));
            prefFolSync.setOnPreferenceClickListener(preference -> {
                CheckListDialogs.showCheckListDialog(getContext(), getString(R.string.folder), folNames, fch,
                        true, true,
                        (String[] items, boolean[] chc) -> {
                            // The selection is rebuilt from scratch from the checked flags, so
                            // unchecked folders are removed from the stored set.
                            final TreeSet<String> folsToSync = new TreeSet<>();
                            final StringBuilder folsNameToSync = new StringBuilder();
                            for (int i = 0; i < chc.length; i++)
                                if (chc[i]) {
                                    folsToSync.add(folIds[i]);
                                    folsNameToSync.append(folNames[i]).append(", ");
                                }
                            // Strips the final ", "; an empty selection leaves an empty summary
                            // and stores an empty set.
                            if (folsNameToSync.length() > 0)
                                folsNameToSync.delete(folsNameToSync.length() - 2, folsNameToSync.length());
                            setSummary(prefFolSync, R.string.fol_sync_sum, folsNameToSync.toString());
                            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName)
                                    .edit().putStringSet("sicami_sync_fol", folsToSync).apply();
                        });
                return true;
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch needs the activity for toasts, so a detached fragment returns before any
        // handling.
        final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null) return;
        // Request 22 expects a code extra and hands it to OsmAuthHelper.requestOsmToken; a
        // cancelled result, missing data or missing code shows the OSM auth error.
        if (requestCode == 22) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final String code = data.getStringExtra("OauthLoginActivity.RESULT_CODE");
                if (code != null) OsmAuthHelper.requestOsmToken(this, code);
                else activity.safeToast(R.string.error_auth_osm, 3);
            } else activity.safeToast(R.string.error_auth_osm, 3);

        } else if (requestCode == 33) {
            // Request 33 works the same way for Strava, authorizing in the background and
            // refreshing the account summary through setLoginPreference when done.
            if (resultCode == Activity.RESULT_OK && data != null) {
                final String code = data.getStringExtra("StravaLoginActivity.RESULT_CODE");

                if (code != null) {
                    StravaAuth.authorizeInBackground((MiSherlockFragmentActivity) getActivity(), code, this::setLoginPreference, false);
                } else activity.safeToast(R.string.error_auth_strava, 3);
            } else activity.safeToast(R.string.error_auth_strava, 3);

        } else if (requestCode == 44) {
            // Request 44 with OK marks Drive as logged in even when no account extra is returned;
            // the account summary and drv_acc are updated only if one is.
            if (resultCode == Activity.RESULT_OK) {
                String sfn=null;
                if (data!=null) sfn = data.getStringExtra("account");

                if (sfn != null) {
                    final Preference prefLogDri = findPreference(log_driv);
                    if (prefLogDri != null) prefLogDri.setSummary(toHtml(sfn));
                    ProfileUtils.getDefaultEditor().putString(drv_acc,sfn).apply();
                }
                ProfileUtils.getDefaultEditor().putBoolean(is_drv_log, true).apply();
                activity.safeToast(R.string.auth_drive, Toast.LENGTH_LONG);
                // These are the entries disabled at setup when is_drv_log was false; they are
                // enabled here so the screen needs no reload.
                Preference dp = findPreference(do_drv_bk);
                if (dp != null) dp.setEnabled(true);
                dp = findPreference(forz_driv);
                if (dp != null) dp.setEnabled(true);
                dp = findPreference(rest_driv);
                if (dp != null) dp.setEnabled(true);
                dp = findPreference(logout_driv);
                if (dp != null) dp.setEnabled(true);
            } else activity.safeToast(R.string.error_auth_drive, 3);

        } else if (requestCode == 55){
            if (resultCode == Activity.RESULT_OK) {
                // Request 55 with OK clears the login flag, and putString with null removes
                // drv_acc so the next setup shows no account.
                ProfileUtils.getDefaultEditor().putBoolean(is_drv_log, false).putString(drv_acc,null).apply();
                activity.safeToast(R.string.auth_drive_out, Toast.LENGTH_LONG);
                // Mirrors the enabling in request 44 and resets the login summary to its default
                // text.
                Preference dp = findPreference(do_drv_bk);
                if (dp != null) dp.setEnabled(false);
                dp = findPreference(forz_driv);
                if (dp != null) dp.setEnabled(false);
                dp = findPreference(rest_driv);
                if (dp != null) dp.setEnabled(false);
                dp = findPreference(logout_driv);
                if (dp != null) dp.setEnabled(false);
                dp = findPreference(log_driv);
                if (dp != null) dp.setSummary(getString(R.string.pref_log_driv_sum));
            } else activity.safeToast(R.string.error_auth_drive, 3);
        } else if (requestCode== 666){
            setLoginOrux();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The lite layout can hold fewer entries than the full one, which is why each setup method
        // below checks its lookups for null.
        setPreferencesFromResource(Aplicacion.instance.settings.liteUi ? R.xml.preferences_integration_lite : R.xml.preferences_integration, rootKey);
        setAutoIntegration();
        setSicamiAutoSync();
        setLoginOrux();
        setDrivePreferences();
        setStravaPreferences();
        setOSMPreferences();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        ListPreferenceMultiSelectX.CustomDialog dialogFragment = null;
        // Only ListPreferenceMultiSelectX gets the custom dialog; every other preference type
        // falls through to the default handling.
        if (preference instanceof ListPreferenceMultiSelectX) {
            dialogFragment = new ListPreferenceMultiSelectX.CustomDialog();
            Bundle bundle = new Bundle();
            // The dialog receives only the preference key in its arguments.
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);
        }

        if (dialogFragment != null) {
            // The fragment is set as target so the dialog is tied to this screen, and it is shown
            // under the tag used for preference dialogs.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
