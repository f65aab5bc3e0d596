/*
 * Lets the user pick one style from a VTM render theme style menu (org.oscim.theme types) passed
 * in the launching intent, and toggle that style's overlays, all kept in the default shared
 * preferences. onCreate reads the menu and the theme path, derives themeFileName and calls
 * populateStyles, which rebuilds the screen as a style list and overlay checkboxes. Choosing
 * another style triggers onSharedPreferenceChanged, which reruns populateStyles. Any edit sets
 * changed, and leaving by up or back reports RESULT_OK or RESULT_CANCELED; lifecycle calls are
 * forwarded to an AppCompatDelegate for the action bar.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.preferences.MyListPreference;
import com.obdera.oruxmapsIGN.R;

import org.oscim.theme.XmlRenderThemeStyleLayer;
import org.oscim.theme.XmlRenderThemeStyleMenu;

import java.io.File;
import java.util.Map;

import unnamed.LocaleContextWrapper;
import unnamed.MapStyleManager;
import unnamed.ViewUnbinder;

public class MapsforgeThemeSettingsVtm extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Prefix for the style list key; empty when no usable theme path came in, leaving the menu id
     * alone as key.
     */
    public String themeFileName;
    public PreferenceScreen styleScreen;
    /**
     * Null when the intent has no menu; the activity then finishes and key changes are ignored.
     */
    public XmlRenderThemeStyleMenu themeMenu;
    public SharedPreferences preferences;
    /**
     * Set by any style or overlay edit and never reset, so it decides RESULT_OK even after an edit
     * is undone.
     */
    public boolean changed;
    public AppCompatDelegate delegate;

    @Override
    public void attachBaseContext(Context newBase) {
        // The app locale is applied to the base context so resources resolve in that language.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and overlay style are set before the window is created below, where they take
        // effect.
        setTheme(Aplicacion.instance.settings.theme);
        // The app themes bring no window action bar (their screens set a Toolbar); this one uses it.
        getTheme().applyStyle(R.style.WindowActionBarOverlay, true);
        // AppCompatDelegate expects installViewFactory and its onCreate before super.onCreate;
        // keep this order.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The loaded XML must contain a PreferenceScreen keyed renderthememenu, fetched and cast
        // further down.
        addPreferencesFromResource(R.xml.preferences_mapsforge);

        themeFileName = "";
        // finish does not stop onCreate; without a menu the else branch is skipped, so styleScreen
        // stays unset.
        themeMenu = (XmlRenderThemeStyleMenu) getIntent().getSerializableExtra("renderthememenu");

        if (themeMenu == null) {
            Aplicacion.instance.showShortToastResource(R.string.mf_no_styles, 1);
            finish();
        } else {
            MapStyleManager.MapStyle selectedStyle = (MapStyleManager.MapStyle) getIntent().getSerializableExtra("map_theme");
            if (selectedStyle != null && selectedStyle.path != null) {
                if (selectedStyle.path.startsWith("zip://")) {
                    themeFileName = selectedStyle.path.substring(selectedStyle.path.lastIndexOf("/") + 1);
                } else {
                    File mapStyleFile = new File(selectedStyle.path);
                    if (mapStyleFile.exists()) {
                        themeFileName = mapStyleFile.getName();
                    }
                }
            }
            styleScreen = (PreferenceScreen) this.findPreference("renderthememenu");
            populateStyles();
        }
    }

    /**
     * Rebuilds the screen from themeMenu and the stored selection; called from onCreate and after
     * each style list change.
     */
    public final void populateStyles() {
        // Clearing prevents duplicates when the method runs again.
        styleScreen.removeAll();
        MyListPreference preference = new MyListPreference(this);
        preference.setLayoutResource(R.layout.mi_preference);
        // The key is prefixed with the theme file name so each theme keeps its own selection
        preference.setKey(themeFileName + themeMenu.getId());
        preference.setTitle(R.string.mf_map_style);
        preference.setSummary("");
        // Only the language before any hyphen or underscore is kept, e.g. pt_BR gives pt.
        String lang = Aplicacion.locale.getLanguage().split("[-_]+")[0];

        final Map<String, XmlRenderThemeStyleLayer> menuEntries = themeMenu.getLayers();

        // Counting visible layers first sizes the arrays; with none, the cleared screen is left
        // empty and the activity finishes.
        int count = 0;
        for (XmlRenderThemeStyleLayer styleEntry : menuEntries.values()) {
            if (styleEntry.isVisible()) {
                count++;
            }
        }
        if (count == 0) {
            Aplicacion.instance.showShortToastResource(R.string.mf_no_styles, 1);
            finish();
            return;
        }
        CharSequence[] entries = new CharSequence[count];
        CharSequence[] entryValues = new CharSequence[count];
        int index = 0;
        for (XmlRenderThemeStyleLayer styleEntry : menuEntries.values()) {
            if (styleEntry.isVisible()) {
                entries[index] = styleEntry.getTitle(lang);
                // The id is stored as the entry value and kept for the title fallback below.
                String id = (String) (entryValues[index] = styleEntry.getId());
                // Fall back to the id when there is no title for this language
                if (entries[index] == null) {
                    entries[index] = id;
                }
                index++;
            }
        }

        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        preference.setEnabled(true);
        preference.setPersistent(true);
        preference.setDefaultValue(themeMenu.getDefaultValue());

        // Once attached, the list loads its stored value, or the menu default when nothing is
        // stored, so getValue below sees the saved choice.
        styleScreen.addPreference(preference);

        String defaultValue = preference.getValue();
        // A stored id that is missing or names no layer in this menu, hidden layers included, is
        // replaced.
        if (defaultValue == null || !themeMenu.getLayers().containsKey(defaultValue)) {
            try {
                defaultValue = themeMenu.getLayer(themeMenu.getDefaultValue()).getId();
            } catch (Exception e) {
                // If fetching the menu default fails, for instance because no layer has that id,
                // the first visible entry is used.
                defaultValue = entryValues[0].toString();
            }
        }

        preference.setValue(defaultValue);

        XmlRenderThemeStyleLayer themeStyle = themeMenu.getLayer(defaultValue);
        // The check-all box is added, unstored, only when the chosen style has at least two
        // overlays.
        if (themeStyle.getOverlays().size() > 1) {
            final CheckBoxPreference cbp = new CheckBoxPreference(this);
            cbp.setLayoutResource(R.layout.mi_cb_preference);
            cbp.setPersistent(false);
            cbp.setTitle(getString(R.string.check_all));
            // Passing the box lets onCheckAllChanged leave it untouched.
            cbp.setOnPreferenceChangeListener((Preference preference1, Object newValue) -> onCheckAllChanged(cbp, preference1, newValue));
            styleScreen.addPreference(cbp);
        }

        for (XmlRenderThemeStyleLayer styleLayer : themeStyle.getOverlays()) {
            final CheckBoxPreference cbp = new CheckBoxPreference(this);
            // Overlay keys use the layer id without the theme file prefix, so equal ids share one
            // stored state.
            cbp.setKey(styleLayer.getId());
            cbp.setPersistent(true);
            cbp.setTitle(styleLayer.getTitle(lang));
            // After the clear, this lookup usually finds nothing, so the layer's enabled flag sets
            // the initial state; a value already stored under the id replaces it on attach.
            if (findPreference(styleLayer.getId()) == null) {
                cbp.setChecked(styleLayer.isEnabled());
            }
            cbp.setOnPreferenceChangeListener((Preference preference1, Object newValue) -> onStyleItemChanged(preference1, newValue));
            styleScreen.addPreference(cbp);
        }
    }

    /**
     * Every checkbox but the check-all box is set to the new value; setChecked stores them without
     * calling their listeners, hence changed is set here.
     */
    public final boolean onCheckAllChanged(CheckBoxPreference cbStyleEntry, Preference p, Object newValue) {
        int ps = styleScreen.getPreferenceCount();
        for (int i = 0; i < ps; i++) {
            Preference preference = styleScreen.getPreference(i);
            if (preference instanceof CheckBoxPreference) {
                if (preference != cbStyleEntry) {
                    ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
                }
            }
        }
        changed = true;
        return true;
    }

    /**
     * Accepts each overlay toggle and only records the change.
     */
    public final boolean onStyleItemChanged(Preference p, Object newValue) {
        changed = true;
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    public final ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        ViewUnbinder.unbind(findViewById(android.R.id.content));
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public final AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the style list key is acted on; the rebuild then lists the overlays of the newly
        // chosen style.
        if (themeMenu != null && (themeFileName + themeMenu.getId()).equals(key)) {
            populateStyles();
            changed = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // RESULT_OK is returned only when changed was set.
            setResult(changed ? RESULT_OK : RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the result is set before finishing; other keys fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(changed ? RESULT_OK : RESULT_CANCELED);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
