package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.DriveWorker;

import java.io.File;
import java.text.DecimalFormatSymbols;

public abstract class ProfileUtils2 {
    public static File prefsDir;

    /**
     * A null target matches only when the current profile name is also null; any other null
     * pairing counts as different.
     */
    public static boolean isDifferentProfile(String target) {
        if (target != null) return !target.equals(Aplicacion.instance.settings.profileName);
        return Aplicacion.instance.settings.profileName != null;
    }

    public static String getCurrentProfile() {
        // A missing stored value falls back to "default", so callers never get null from here.
        String profile = Aplicacion.instance.getSharedPreferences("Perfil_OM", Context.MODE_PRIVATE).getString("perfil", null);
        return profile == null ? "default" : profile;
    }

    /**
     * firstTime defaults to true when the key is absent. The update fields are set only for the
     * update flavors, with lastUpdateCheck defaulting to the current time.
     */
    public static void loadFirstTimeFlags(AppSettings settings) {
        SharedPreferences prefs = Aplicacion.instance.getSharedPreferences("Ft", Context.MODE_PRIVATE);
        settings.firstTime = prefs.getBoolean("first_time10.7.6", true);
        if (BuildFlags.updateFlavor || BuildFlags.updateFlavorPlus) {
            settings.lastUpdateCheck = prefs.getLong("l_upd_ft", System.currentTimeMillis());
            settings.cltlEnabled = prefs.getBoolean("c_l_t_l", true);
            settings.firstTimeExtra = false;
        }
    }

    /**
     * Only a found directory is cached. A failed package lookup, or neither directory existing,
     * returns null without caching, so the next call retries.
     */
    public static File getPrefsDir() {
        if (prefsDir != null) {
            return prefsDir;
        }
        Context context = Aplicacion.instance;
        String packageName = context.getPackageName();
        String dataDir = context.getApplicationInfo().dataDir;

        // The /dbdata location is checked before the app's standard data directory and wins when
        // both exist.
        File dbdataPrefsDir = new File("/dbdata/databases/" + packageName + "/shared_prefs/");
        if (dbdataPrefsDir.exists()) {
            prefsDir = dbdataPrefsDir;
        } else {
            File standardPrefsDir = new File(dataDir, "/shared_prefs/");
            if (standardPrefsDir.exists()) {
                prefsDir = standardPrefsDir;
            }
        }
        return prefsDir;
    }

    public static SharedPreferences getProfilePrefs(String profileName) {
        // null, "default" and "om_default_preferences" all open the same file. On first use it is
        // created from the package's "_preferences" file.
        if (profileName == null || profileName.equals("default") || profileName.equals("om_default_preferences")) {
            if (!new File(getPrefsDir(), "om_default_preferences.xml").exists()) {
                ProfileManager.createProfile(Aplicacion.instance.getPackageName() + "_preferences", "om_default_preferences");
            }
            return Aplicacion.instance.getSharedPreferences("om_default_preferences", Context.MODE_PRIVATE);
        }
        // Any other profile file is created first if it does not exist yet.
        if (!new File(getPrefsDir(), profileName + ".xml").exists()) {
            ProfileManager.createProfile(null, profileName);
        }
        return Aplicacion.instance.getSharedPreferences(profileName, Context.MODE_PRIVATE);
    }

    /** The package's own default preferences file, where settings lived before profiles. */
    public static SharedPreferences getMainPreferences() {
        return Aplicacion.instance.getSharedPreferences(Aplicacion.instance.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultPrefs() {
        return Aplicacion.instance.getSharedPreferences(".def_app", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getProfileEditor(String profileName) {
        return getProfilePrefs(profileName).edit();
    }

    public static SharedPreferences.Editor getDefaultEditor() {
        return getDefaultPrefs().edit();
    }

    public static void postProfileChange() {
        ImageDiskCache.getShared().clearCache(null);
        Aplicacion.instance.eventBus.post(new ProfileChangedEvent());
    }

    public static void loadProfileSettings() {
        Aplicacion app = Aplicacion.instance;
        app.settings.profileName = getCurrentProfile();

        SharedPreferences profilePrefs = getProfilePrefs(app.settings.profileName);
        SharedPreferences localePrefs = app.getSharedPreferences("LOCALE", Context.MODE_PRIVATE);

        // uiDummies forces uiLite, and uiLite turns uiUnify off, so this order must be kept.
        app.settings.dummiesUi = BuildFlags.forcesDummies || localePrefs.getBoolean("ui_dummies", false);
        app.settings.liteUi = app.settings.dummiesUi || ((BuildFlags.updateFlavorPlus || BuildFlags.updateFlavor || BuildFlags.allowsLite) && localePrefs.getBoolean("ui_lite", false));
        app.settings.unifyUi = BuildFlags.allowsUnify && !app.settings.liteUi && localePrefs.getBoolean("ui_unify", true);
        app.settings.appLocale = profilePrefs.getString("app_locale", "--");

        LocaleResolver.resolveLocale(Aplicacion.instance, true, profilePrefs.getBoolean("sm_loc_nb", true));
        LocaleContextWrapper.wrapWithLocale(Aplicacion.instance);

        // Read after the locale calls, so it uses whatever default locale is in effect at that
        // point.
        app.settings.decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        app.settings.buggiEnabled = profilePrefs.getBoolean("buggi", false);

        if (profilePrefs.getBoolean("do_drv_bk", false)) {
            DriveWorker.scheduleDelayedBackup();
        }

        new SettingsLoader().loadAll(profilePrefs);
        // The profile's locale is mirrored into the "LOCALE" file only after all settings are
        // loaded.
        localePrefs.edit().putString("locale", app.settings.appLocale).apply();
    }

    public static void setProfile(String profileName) {
        Aplicacion app = Aplicacion.instance;
        app.settings.profileName = profileName;
        // null is stored as "default", but settings.profileName stays null;
        // isDifferentProfile(null) still reports it as current.
        app.getSharedPreferences("Perfil_OM", Context.MODE_PRIVATE).edit().putString("perfil", profileName == null ? "default" : profileName).apply();

        AppDirectoryDefaults.initDirectories(profileName == null ? "default" : profileName);
        // The change event is posted from the worker pool, after the name is saved and the
        // directories are set up.
        Aplicacion.instance.getWorkerPool().submit(() -> ProfileUtils2.postProfileChange());
    }
}
