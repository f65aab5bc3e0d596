/*
 * Base preference fragment that binds to a SharedPreferences file picked from the current profile
 * name, flags any saved change and works with ActivityPreferencesXML2 for titles, highlighting and
 * navigation between nested screens. onCreatePreferences chooses the file and registers the change
 * listener, and onDestroy unregisters it. The first post-load action (highlighting a searched key
 * or showing the root screen's title) is posted to the activity's handler rather than run inline.
 * Subclasses call the base onCreatePreferences before loading their XML, so a direct
 * findPreference would not yet find anything. Nested screens are shown by swapping the root screen
 * in place, and back presses walk back up the same way.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.HtmlFormat;

public abstract class FragmentPreferencesAbstract extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to true on every saved preference change and by subclasses for actions whose effects
     * this fragment cannot observe.
     */
    boolean hayCambios;



    @Override
    public Fragment getCallbackFragment() {
        // Returning itself makes this fragment the receiver of onPreferenceStartScreen for nested
        // screens.
        return this;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        Aplicacion app = Aplicacion.instance;
        // A null profile, "default" or "om_default_preferences" all map to the shared
        // "om_default_preferences" file; any other profile name is used directly as the file name.
        if (app.settings.profileName == null ||
                app.settings.profileName.equals("default") || app.settings.profileName.equals("om_default_preferences"))
            this.getPreferenceManager().setSharedPreferencesName("om_default_preferences");
        else
            this.getPreferenceManager().setSharedPreferencesName(app.settings.profileName);
        // Registered here and removed in onDestroy, so the listener lives exactly as long as the
        // fragment.
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        Bundle arguments = this.getArguments();
        String preferenceResource = null;
        // A "_key" argument, as set by a search, takes precedence over rootKey: that preference is
        // highlighted in red instead of only titling the screen.
        if (arguments != null && (preferenceResource = arguments
                .getString("_key")) != null) {
            final String finalRootKey = preferenceResource;
            ((ActivityPreferencesXML2) getActivity()).getHandler().post(() -> doHighlight(finalRootKey, Color.RED));
        }

        else if (rootKey != null){
            ((ActivityPreferencesXML2) getActivity()).getHandler().post(() -> goScreen(rootKey));
        }
    }



    private void doHighlight(String key, int color){
        Preference preference = findPreference(key);
        if (preference == null) return;
        // show the parent screen's title as the preference name
        Preference parent = preference.getParent();
        // The parent screen's title is shown only when the preference sits at least two levels
        // deep, since a top-level parent has no parent of its own.
        if (parent!=null&&parent.getParent()!= null)
            ((ActivityPreferencesXML2) getActivity()).setPreferenceName(parent.getTitle().toString());
        scrollToPreference(preference);
        // The original icon and reserved-space flag are saved so the delayed task can restore both
        // after the tinted arrow has been shown for 2500 ms.
        Drawable icon = preference.getIcon();
        boolean reserved = preference.isIconSpaceReserved();
        Resources resources = getResources();
        Drawable red = resources.getDrawable(R.drawable.searchpreference_ic_arrow_right);
        red.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        preference.setIcon(red);
        ((ActivityPreferencesXML2) getActivity()).getHandler().postDelayed(() -> {
            preference.setIcon(icon);
            preference.setIconSpaceReserved(reserved);
        }, 2500);

    }



    private void goScreen(String rootKey){
        Preference p = findPreference(rootKey);
        if (p==null)
            return;
        ((ActivityPreferencesXML2) getActivity()).setPreferenceName(p.getTitle().toString());
    }

    @Override
    public void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }





    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
                                           PreferenceScreen pref) {
        // The caller's root is replaced in place instead of opening a new fragment; returning true
        // tells the framework the navigation is handled.
        caller.setPreferenceScreen(pref);
        ((ActivityPreferencesXML2) getActivity()).setPreferenceName(pref.getTitle().toString());
        return true;
    }


    public boolean onBackPressedShouldClose(){

        // Walks up from the shown screen, skipping one category level, to find the enclosing
        // screen; if one exists it is shown and false means the back press was consumed, otherwise
        // true lets the activity close.
        Preference pr = getPreferenceScreen().getParent();
        if (pr instanceof PreferenceCategory){
            pr = pr.getParent();
        }
        if (pr instanceof PreferenceScreen) {
            this.setPreferenceScreen((PreferenceScreen) pr);
            return false;
        }
        else
            return true;

    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        hayCambios = true;
        ActivityPreferencesXML2 preferencesXML2 = (ActivityPreferencesXML2) getActivity();

        // The activity may already be detached when a change arrives, so the restart request is
        // skipped then.
        if (preferencesXML2!=null)
            preferencesXML2.requestRestartAppUIWhenFinish();
    }

    @SuppressWarnings("deprecation")
    public void setSummary(Preference p, int resource, String summaryS) {
        // The resource text and the HTML-formatted value are joined and rendered as one HTML
        // summary.
        p.setSummary(Html.fromHtml(getString(resource) + HtmlFormat.format(summaryS, true)));
    }



}
