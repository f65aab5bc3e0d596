/*
 * Shows a map provider's information page from a "url" extra in a WebView and lets the user add or
 * remove that provider from two ";"-separated preference lists. The provider is the parent folder
 * of the path taken from the URL, and only its folder name is stored. "__incorporados" is used
 * when onlinemapsources.xml exists there, and "__wmsincorporados" when wms_services.xml exists.
 * The two buttons act as a toggle: adding hides button1 and shows button2, removing does the
 * reverse, so only the action that applies is visible.
 */
package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.obdera.oruxmapsIGN.R;

import java.io.File;

import unnamed.ProfileUtils;

public class ActivityMapProviderInfo extends MiSherlockFragmentActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any view is set up, so the checks below never run when the app has not
        // been started.
        if(finishIfAppNotStarted()) return;
        setContentView(R.layout.main_map_provider);
	    setActionBar();
        String url = getIntent().getStringExtra("url");
        if (url==null || url.isEmpty()){
            finish();
            return;
        }
        WebView webView = findViewById(R.id.webkit);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(url);
        final Button button1 = findViewById(R.id.button1);
        final Button button2 = findViewById(R.id.button2);
        String name= url.substring(7); // drop the URL scheme prefix
        // Only the parent folder matters: a path such as "/maps/prov/info.html" yields the folder
        // "prov", whose name becomes the list entry.
        File fProvider = new File(name).getAbsoluteFile().getParentFile();
        // The parent is null when the path has no parent, as for a root path, so there is no
        // folder to look in.
        if (fProvider==null) {
            finish();
            return;
        }
        final String nameProvider = fProvider.getName();
        final File onlinemapsources = new File(fProvider,"onlinemapsources.xml");
        final File wmsmapsources = new File(fProvider,"wms_services.xml");
        // Without either source file there is nothing to add or remove, so both buttons are hidden
        // in the else branch.
        if ( onlinemapsources.exists() || wmsmapsources.exists()) {
            SharedPreferences sp = ProfileUtils.getDefaultPrefs();
            // Matching is by whole entry of the ";"-separated list.
            if (hasEntry(sp.getString("__incorporados",""), nameProvider)) {
                button1.setVisibility(View.GONE);
            } else if (hasEntry(sp.getString("__wmsincorporados",""), nameProvider)) {
                button1.setVisibility(View.GONE);
            } else {
                button2.setVisibility(View.GONE);
            }
            // Both listeners capture the same File objects and name, so add and remove always work
            // on the same provider folder.
            button2.setOnClickListener(v -> removeMapSource(onlinemapsources, nameProvider, wmsmapsources, button2, button1, v));
            button1.setOnClickListener(v -> addMapSource(onlinemapsources, nameProvider, wmsmapsources, button1, button2, v));
        } else {
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
        }
    }


    /**
     * Removes the provider from each list whose source file still exists. A list is only written
     * back when the entry was present, and the buttons are swapped either way.
     */
    public static void removeMapSource(File onlinemapsources,String nameProvider,File wmsmapsources,Button button2, Button button1,View v){
        SharedPreferences sp = ProfileUtils.getDefaultPrefs();
        if(onlinemapsources.exists()){
            String temp = sp.getString("__incorporados","");
            if (hasEntry(temp, nameProvider)) {
                // Only the exact entry is dropped and single separators are kept, e.g. "a;b;c"
                // without "b" gives "a;c".
                temp = removeEntry(temp, nameProvider);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("__incorporados",temp);
                ed.apply();
            }
        }
        if (wmsmapsources.exists()){
            String temp = sp.getString("__wmsincorporados","");
            if (hasEntry(temp, nameProvider)) {
                temp = removeEntry(temp, nameProvider);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("__wmsincorporados",temp);
                ed.apply();
            }
        }
        button2.setVisibility(View.GONE);
        button1.setVisibility(View.VISIBLE);

    }
    /**
     * Adds the provider to each list whose source file exists, skipping a list that already holds
     * it so repeated taps add no duplicates. The first entry gets no separator: "" becomes "prov",
     * while "a" becomes "a;prov".
     */
    public static void addMapSource(File onlinemapsources,String nameProvider,File wmsmapsources,final Button button1,final Button button2,View v) {
        SharedPreferences sp = ProfileUtils.getDefaultPrefs();
        if(onlinemapsources.exists()) {
            String incorporados = sp.getString("__incorporados","");
            if (!hasEntry(incorporados, nameProvider)) {
                if (!incorporados.isEmpty()) incorporados+=";";
                incorporados+=nameProvider;
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("__incorporados",incorporados);
                ed.apply();
            }
        }
        if (wmsmapsources.exists()){
            String incorporados = sp.getString("__wmsincorporados","");
            if (!hasEntry(incorporados, nameProvider)) {
                if (!incorporados.isEmpty()) incorporados+=";";
                incorporados+=nameProvider;
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("__wmsincorporados",incorporados);
                ed.apply();
            }
        }
        button1.setVisibility(View.GONE);
        button2.setVisibility(View.VISIBLE);

    }

    /**
     * Wraps both sides in separators so only whole entries match: for the list "a;bc" and the name
     * "b", ";a;bc;" does not contain ";b;", so the result is false.
     */
    private static boolean hasEntry(String list, String name) {
        return (";" + list + ";").contains(";" + name + ";");
    }

    /**
     * Rebuilds the list from its parts, dropping empty parts and every copy of the name, so
     * "a;;b;a" without "a" gives "b".
     */
    private static String removeEntry(String list, String name) {
        StringBuilder sb = new StringBuilder();
        for (String s : list.split(";")) {
            if (s.isEmpty() || s.equals(name)) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the activity instead of navigating up.
        if (item.getItemId()== android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
