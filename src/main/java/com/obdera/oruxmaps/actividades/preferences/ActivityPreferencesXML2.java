/*
 * Hosts a settings screen that swaps preference fragments into one container (R.id.content2) and
 * shows a breadcrumb title built from a stack of screen titles. The activity can open on the root
 * PrefsFragment or, when the intent action is one of the TO_ constants, straight on a sub-screen.
 * Sub-screens are pushed onto the back stack three ways: by loadFragment (actions and search
 * results), by onPreferenceStartFragment (fragment-linked preferences) and by setPreferenceName
 * from outside. Each push adds a title and each back press that isn't intercepted pops one. A
 * static change flag, set by the fragments, decides on exit whether to relaunch the whole app or
 * just return a result.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.bytehamster.lib.preferencesearch.SearchConfiguration;
import com.bytehamster.lib.preferencesearch.SearchPreference;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityConfigurator;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.SearchResult;
import unnamed.SearchResultListener;
import unnamed.ViewUnbinder;
import unnamed.LocaleContextWrapper;
import unnamed.ProfileManager;
import unnamed.BuildFlags;

public class ActivityPreferencesXML2 extends MiSherlockFragmentActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, SearchResultListener {

    /**
     * Bundle key checked in onRestoreInstanceState; the entry is removed from the incoming state
     * after the superclass has restored it.
     */
    private static final String SAVED_DIALOGS_TAG = "android:savedDialogs";
    /**
     * Each TO_ value is both an intent action accepted in onCreate and a key that loadFragment
     * maps to one sub-screen fragment and its title.
     */
    public static final String TO_MAPAS = "com.oruxmaps.prefs.PREFS_5";
    public static final String TO_TRACKS = "com.oruxmaps.prefs.PREFS_6";
    public static final String TO_WPTS = "com.oruxmaps.prefs.PREFS_7";
    public static final String TO_SENSORS = "com.oruxmaps.prefs.PREFS_8";
    public static final String TO_INTEGRATION = "com.oruxmaps.prefs.PREFS_9";
    public static final String TO_APP = "com.oruxmaps.prefs.PREFS_10";
    public static final String TO_UI = "com.oruxmaps.prefs.PREFS_11";
    public static final String TO_UNITS = "com.oruxmaps.prefs.PREFS_12";
    public static final String TO_MULTI = "com.oruxmaps.prefs.PREFS_13";
    public static final String TO_SOS = "com.oruxmaps.prefs.PREFS_14";
    public static final String TO_TTS = "com.oruxmaps.prefs.PREFS_15";
    public static final String TO_SD = "com.oruxmaps.prefs.PREFS_16";
    // Set when a change requires restarting the app on exit
    private static boolean hayCambios;
    /**
     * True when the activity was opened with an action, so it starts on a sub-screen with no root
     * fragment beneath it in this activity.
     */
    private boolean iniciadaPantallaInterna;

    /**
     * Created at construction time, so it posts to the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Breadcrumb titles, root first. setName joins them, and onBackPressed drops the last one, so
     * every push must pair with one back press.
     */
    private final List<String> stackTitles = new ArrayList<>();
    private TextView title;
    /**
     * Root fragment, assigned only when loadFragment runs with a null action.
     * onSearchResultClicked uses it for hits in the root XML.
     */
    private PrefsFragment prefsFragment;

    /**
     * Runs on a closing back press before the superclass handles it. With pending changes, it
     * relaunches the app only when leaving from the root screen or from a screen opened directly
     * by action. Otherwise it reports RESULT_OK (-1) or RESULT_CANCELED (0), and it finishes here
     * only in the direct-entry case, leaving the back stack to the superclass otherwise.
     */
    private void exit() {
        if (hayCambios && (iniciadaPantallaInterna || getVisibleFragment() instanceof PrefsFragment)) {
            // The session is reloaded before the launcher intent starts, so the relaunched task
            // sees the new settings.
            Aplicacion.instance.reloadSession(true);
            Intent intent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (intent != null) {
                // These flags clear the existing task, so the app restarts from its launch
                // activity instead of stacking a new one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The profile backup runs on the worker pool so it does not block the exit.
            Aplicacion.instance.getWorkerPool().submit(ProfileManager::backupProfiles);
        } else {
            setResult(hayCambios ? -1 : 0);
            if (iniciadaPantallaInterna) {
                finish();
            }
        }
    }

    /**
     * Returns the first visible fragment in the manager's list, or null when none is visible; the
     * back-press and exit logic branch on its type.
     */
    private Fragment getVisibleFragment() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * With a null `to`, this installs the root PrefsFragment without a back-stack entry and resets
     * the breadcrumb to the single settings title. Otherwise `to` must be one of the twelve TO_
     * constants; the matching fragment replaces the container on the back stack and its title is
     * pushed.
     */
    private void loadFragment(String to, String key, String root) {
        if (to != null) {
            Fragment fr = null;
            String title ="";
            switch (to) {
                case TO_INTEGRATION:
                    fr = new FragmentPreferencesIntegration();
                    title = getString(R.string.pref_integration);
                    break;
                case TO_MAPAS:
                    fr = new FragmentPreferencesMaps();
                    title = getString(R.string.pref_mapas);
                    break;
                case TO_SENSORS:
                    fr = new FragmentPreferencesSensors();
                    title = getString(R.string.qa_sensores);
                    break;
                case TO_TRACKS:
                    fr = new FragmentPreferencesTracks();
                    title = getString(R.string.pref_tracks);
                    break;
                case TO_APP:
                    fr = new FragmentPreferencesApp();
                    title = getString(R.string.pref_app_tv_info);
                    break;
                case TO_SD:
                    fr = new FragmentPreferencesStorage();
                    title = getString(R.string.pref_storage);
                    break;
                case TO_UI:
                    fr = new FragmentPreferencesUI();
                    title = getString(R.string.pref_dash_selec);
                    break;
                case TO_UNITS:
                    fr = new FragmentPreferencesUnits();
                    title = getString(R.string.pref_units_selec);
                    break;
                case TO_WPTS:
                    fr = new FragmentPreferencesWpts();
                    title = getString(R.string.waypoints);
                    break;
                case TO_MULTI:
                    fr = new FragmentPreferencesMultitracking();
                    title = getString(R.string.multitrack_settings);
                    break;
                case TO_SOS:
                    fr = new FragmentPreferencesSos();
                    title = getString(R.string.sos_settings);
                    break;
                case TO_TTS:
                    fr = new FragmentPreferencesTTS();
                    title = getString(R.string.pref_tts);
                    break;
            }
            Bundle args = new Bundle();
            // The search hit's preference key goes under "_key" and the sub-screen root under the
            // standard ARG_PREFERENCE_ROOT argument. Both are null when the screen is opened from
            // an intent action.
            args.putString("_key", key);
            args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, root);
            fr.setArguments(args);
            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.content2, fr);
            trans.addToBackStack(null);
            // When entered directly by action, the stack is empty, so the root title is seeded
            // first; opening Maps that way gives "Settings > Maps".
            if (stackTitles.isEmpty()) {
                stackTitles.add(getString(R.string.settings));
            }
            stackTitles.add(title);
            trans.commit();
            setName();
        }  else {
            prefsFragment = new PrefsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content2, prefsFragment).commit();
            stackTitles.clear();
            stackTitles.add(getString(R.string.settings));
            setName();
        }
    }

    /**
     * Static so preference fragments can flag a restart without a reference to the activity;
     * onCreate clears it for each new instance.
     */
    public static void setHayCambios(boolean c) {
        hayCambios = c;
    }

    /**
     * Joins the titles with " > " and trims the trailing separator: ["Settings", "Maps"] becomes
     * "Settings > Maps > ", then "Settings > Maps". An empty stack yields empty text.
     */
    private void setName() {
        StringBuilder sb = new StringBuilder();
        for (String s : stackTitles) {
            sb.append(s);
            sb.append(" > ");
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - 3, sb.length());
        }
        title.setText(sb.toString());
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // An interceptor that consumes the press stops everything here, so neither the screen nor
        // the breadcrumb changes.
        final Fragment fragment = getVisibleFragment();
        if (fragment instanceof BackPressInterceptor &&
            ((BackPressInterceptor) fragment).onBackPressedShouldIntercept()) {
            return;
        }
        // Fragments outside FragmentPreferencesAbstract always close. The superclass then pops the
        // back stack or finishes the activity.
        if (!(fragment instanceof FragmentPreferencesAbstract) ||
            ((FragmentPreferencesAbstract) fragment).onBackPressedShouldClose()) {
            exit();
            super.onBackPressed();
        }
        // The last title is removed whenever the press is not intercepted, and setName refreshes
        // the header.
        if (!stackTitles.isEmpty()) {
            stackTitles.remove(stackTitles.size()-1);
        }
        setName();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action and extra are read before super.onCreate. The saved state is not forwarded to
        // it, which is why the missing-super-call lint is suppressed.
        Intent intent = getIntent();
        String action = intent.getAction();
        String prefScreen = intent.getStringExtra("prefScreen");
        super.onCreate(null,Aplicacion.instance.settings.lightTheme ?
                R.style.ThemeAndroidDevelopersLightBase : R.style.ThemeAndroidDevelopersBase);
        // If this returns true, no layout or fragment is set up.
        if (finishIfAppNotStarted()) {
            return;
        }

        // In dummies mode, every entry except the sensors action is redirected to
        // ActivityConfigurator, and this activity finishes at once.
        if (Aplicacion.instance.settings.dummiesUi && !TO_SENSORS.equals(action)) {
            Intent intent0 = new Intent(this, ActivityConfigurator.class);
            intent0.putExtra("reset_end", true);
            startActivity(intent0);
            finish();
            return;
        }
        setContentView(R.layout.main_preferences);
        title = findViewById(com.mapbox.maps.R.id.title);
        setActionBar(getString(R.string.app_name));
        // prefScreen becomes the preference root argument when an action is given; the root path
        // ignores it.
        loadFragment(action, null, prefScreen);
        // Both fields are set after loadFragment, and the change flag is reset so a value left by
        // an earlier instance does not trigger a restart.
        iniciadaPantallaInterna = action != null;
        hayCambios = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUnbinder.unbind(findViewById(android.R.id.content));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow follows the same path as the hardware back key, including the
        // breadcrumb pop.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        final Bundle args = pref.getExtras();
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content2, fragment)
                .addToBackStack(null).commit();
        stackTitles.add(pref.getTitle().toString());
        setName();
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        final Bundle bundle = inState.getBundle(SAVED_DIALOGS_TAG);
        if (bundle != null) {
            inState.remove(SAVED_DIALOGS_TAG);
        }
    }

    @Override
    public void onSearchResultClicked(SearchResult result) {
        // Hits in the root XML (lite or full, matching what PrefsFragment loaded) are scrolled to
        // and highlighted in place. Every other resource, lite or full variant, maps to its TO_
        // screen, and the hit's key and root key are passed on. Resource ids not listed here are
        // ignored.
        if (result.getXmlResId() == (Aplicacion.instance.settings.liteUi ?
                R.xml.preferences2_lite : R.xml.preferences2)) {
            prefsFragment.scrollToPreference(result.getKey());
            result.highlightIn(prefsFragment);
        }
        else if (result.getXmlResId() == R.xml.preferences_app
                || result.getXmlResId() == R.xml.preferences_app_lite) {
            loadFragment(TO_APP, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_storage
                || result.getXmlResId() == R.xml.preferences_storage_lite) {
            loadFragment(TO_SD, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_maps
                || result.getXmlResId() == R.xml.preferences_maps_lite) {
            loadFragment(TO_MAPAS, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_integration
                || result.getXmlResId() == R.xml.preferences_integration_lite) {
            loadFragment(TO_INTEGRATION, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_multitracking) {
            loadFragment(TO_MULTI, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_sensors
                || result.getXmlResId() == R.xml.preferences_sensors_lite) {
            loadFragment(TO_SENSORS, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_sos) {
            loadFragment(TO_SOS, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_tracks
                || result.getXmlResId() == R.xml.preferences_tracks_lite) {
            loadFragment(TO_TRACKS, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_tts
                || result.getXmlResId() == R.xml.preferences_tts_lite) {
            loadFragment(TO_TTS, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_ui
                || result.getXmlResId() == R.xml.preferences_ui_lite) {
            loadFragment(TO_UI, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_units
                || result.getXmlResId() == R.xml.preferences_units_lite) {
            loadFragment(TO_UNITS, result.getKey(), result.getRootKey());
        }
        else if (result.getXmlResId() == R.xml.preferences_wpts
                || result.getXmlResId() == R.xml.preferences_wpts_lite) {
            loadFragment(TO_WPTS, result.getKey(), result.getRootKey());
        }
    }

    /**
     * Same effect as setHayCambios(true): the next exit from the root or a directly opened screen
     * relaunches the app.
     */
    public void requestRestartAppUIWhenFinish() {
        hayCambios = true;
    }

    /**
     * Lets a fragment push its own breadcrumb title; the back press that leaves it removes one
     * entry.
     */
    public void setPreferenceName(String name) {
        stackTitles.add(name);
        setName();
    }

    /**
     * Root settings fragment: it loads the whole root XML, sets up the search preference, and
     * keeps the three UI-mode checkboxes (lite, dummies, unify) consistent with each other and
     * with the "LOCALE" shared preferences.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat implements
            PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The root key argument is not used; the full screen always loads, with the lite or
            // full resource chosen by the current liteUi setting.
            setPreferencesFromResource(Aplicacion.instance.settings.liteUi ?
                    R.xml.preferences2_lite : R.xml.preferences2, null);
            final SearchPreference searchPreference = findPreference("searchPreference");
            if (searchPreference != null) {
                SearchConfiguration config = searchPreference.getSearchConfiguration();
                config.setActivity((AppCompatActivity) getActivity());
                config.p(R.id.content2);
                config.o(true);
                config.q(true);
                config.r(true);
                config.s(true);
                // The resource ids configured here are the same ones onSearchResultClicked maps
                // back to fragments, each with the same title string loadFragment uses.
                config.i(Aplicacion.instance.settings.liteUi ?
                        R.xml.preferences_storage_lite : R.xml.preferences_storage)
                        .a(R.string.pref_storage);
                config.i(Aplicacion.instance.settings.liteUi ?
                        R.xml.preferences_app_lite : R.xml.preferences_app)
                        .a(R.string.pref_app_tv_info);
                config.i(Aplicacion.instance.settings.liteUi ?
                        R.xml.preferences_ui_lite : R.xml.preferences_ui)
                        .a(R.string.pref_dash_selec);
                config.i(Aplicacion.instance.settings.liteUi ?
                        R.xml.preferences_maps_lite : R.xml.preferences_maps)
                        .a(R.string.pref_mapas);
                config.i(Aplicacion.instance.settings.liteUi ?
                        R.xml.preferences_sensors_lite : R.xml.preferences_sensors)
                        .a(R.string.qa_sensores);
                config.i(Aplicacion.instance.settings.liteUi ?
                        R.xml.preferences_tracks_lite : R.xml.preferences_tracks)
                        .a(R.string.pref_tracks);
                config.i(Aplicacion.instance.settings.liteUi ?
                        R.xml.preferences_tts_lite : R.xml.preferences_tts)
                        .a(R.string.pref_tts);
                config.i(Aplicacion.instance.settings.liteUi ?
                        R.xml.preferences_units_lite : R.xml.preferences_units)
                        .a(R.string.pref_units_selec);
                config.i(Aplicacion.instance.settings.liteUi ?
                        R.xml.preferences_wpts_lite : R.xml.preferences_wpts)
                        .a(R.string.waypoints);
                // SOS and multitracking resources are configured only in builds with these flags;
                // integration, below, also covers edition4.
                if (BuildFlags.multiEdition || BuildFlags.edition1
                || BuildFlags.edition2 || BuildFlags.edition3) {
                    config.i(R.xml.preferences_sos).a(R.string.sos_settings);
                    config.i(R.xml.preferences_multitracking).a(R.string.multitrack_settings);
                }
                if (BuildFlags.multiEdition || BuildFlags.edition4
                        || BuildFlags.edition1 || BuildFlags.edition2 || BuildFlags.edition3) {
                    config.i(Aplicacion.instance.settings.liteUi ?
                            R.xml.preferences_integration_lite :
                            R.xml.preferences_integration)
                            .a(R.string.pref_integration);
                }
            }

            // Any of the three boxes may be absent from the loaded XML, so every cross-update
            // checks for null first.
            CheckBoxPreference liteUi = findPreference("ui_lite");
            CheckBoxPreference unifyUi = findPreference("ui_unify");
            CheckBoxPreference dummiesUi = findPreference("ui_dummies");
            if (liteUi != null) {
                // The box state comes from the "LOCALE" file with default false, so the in-memory
                // settings and that file agree on display.
                liteUi.setChecked(Aplicacion.instance.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).getBoolean("ui_lite", false));
                // Checking lite clears unify and dummies. Unchecking it turns unify back on.
                // Example: checking lite stores ui_lite=true, ui_dummies=false, ui_unify=false.
                // Unchecking it with dummies off stores ui_unify=true.
                liteUi.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean checked = (boolean) newValue;

                    if (checked) {
                        if (unifyUi != null && unifyUi.isChecked()) {
                            unifyUi.setChecked(false);
                        }
                        if (dummiesUi != null && dummiesUi.isChecked()) {
                            dummiesUi.setChecked(false);
                        }
                    } else if (unifyUi != null) {
                        unifyUi.setChecked(true);
                    }
                    Aplicacion.instance.settings.liteUi = checked;
                    if (Aplicacion.instance.settings.liteUi) {
                        Aplicacion.instance.settings.dummiesUi = false;
                    }
                    // ui_unify is stored as the complement of both other modes, so at most one
                    // mode is recorded as active by this listener.
                    Aplicacion.instance.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).edit()
                            .putBoolean("ui_unify", (!Aplicacion.instance.settings.liteUi &&
                                    !Aplicacion.instance.settings.dummiesUi))
                            .putBoolean("ui_dummies", Aplicacion.instance.settings.dummiesUi)
                            .putBoolean("ui_lite", Aplicacion.instance.settings.liteUi)
                            .apply();
                    // Each mode change marks a restart, so the new UI applies when the user leaves
                    // the root screen.
                    ActivityPreferencesXML2.setHayCambios(true);
                    return true;
                });
            }
            if (dummiesUi != null) {
                dummiesUi.setChecked(Aplicacion.instance.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).getBoolean("ui_dummies", false));
                // Mirrors the lite listener with the roles swapped: checking dummies clears lite
                // and unify, and unchecking it turns unify on.
                dummiesUi.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean checked = (boolean) newValue;
                    if (checked) {
                        if (unifyUi != null && unifyUi.isChecked()) {
                            unifyUi.setChecked(false);
                        }
                        if (liteUi != null && liteUi.isChecked()) {
                            liteUi.setChecked(false);
                        }
                    } else if (unifyUi != null) {
                        unifyUi.setChecked(true);
                    }
                    Aplicacion.instance.settings.dummiesUi = checked;
                    if (Aplicacion.instance.settings.dummiesUi) {
                        Aplicacion.instance.settings.liteUi = false;
                    }
                    Aplicacion.instance.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).edit()
                            .putBoolean("ui_unify", (!Aplicacion.instance.settings.liteUi &&
                                    !Aplicacion.instance.settings.dummiesUi))
                            .putBoolean("ui_dummies", Aplicacion.instance.settings.dummiesUi)
                            .putBoolean("ui_lite", Aplicacion.instance.settings.liteUi)
                            .apply();

                    ActivityPreferencesXML2.setHayCambios(true);
                    return true;
                });
            }
            if (unifyUi != null) {
                // When unify is not allowed, the box is hidden but still initialized and still has
                // its listener.
                if (!BuildFlags.unifyAllowed) {
                    unifyUi.setVisible(false);
                }
                // Unify defaults to true when nothing is stored, unlike the other two modes.
                unifyUi.setChecked(Aplicacion.instance.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).getBoolean("ui_unify", true));
                // Checking unify clears the lite and dummies boxes. The stored lite and dummies
                // flags are written false whatever the new value, while the in-memory liteUi and
                // dummiesUi fields are left untouched here.
                unifyUi.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean checked = (boolean) newValue;
                    if (checked && liteUi != null && liteUi.isChecked()) {
                        liteUi.setChecked(false);
                    }
                    if (checked && dummiesUi != null && dummiesUi.isChecked()) {
                        dummiesUi.setChecked(false);
                    }
                    Aplicacion.instance.settings.unifyUi = checked;

                    Aplicacion.instance.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).edit()
                            .putBoolean("ui_lite", false)
                            .putBoolean("ui_dummies", false)
                            .putBoolean("ui_unify", Aplicacion.instance.settings.unifyUi)
                            .apply();
                    ActivityPreferencesXML2.setHayCambios(true);
                    return true;
                });
            }
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            caller.setPreferenceScreen(pref);
            return true;
        }

        @Override
        public Fragment getCallbackFragment() {
            return this;
        }
    }

    /**
     * Implemented by fragments that may consume a back press; returning true leaves the screen and
     * breadcrumb unchanged.
     */
    public interface BackPressInterceptor {
        boolean onBackPressedShouldIntercept();
    }
}
