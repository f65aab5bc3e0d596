/*
 * Loads the installed map-provider addon groups on a worker thread and shows them as a collapsible
 * list. loadProviders shows a progress dialog and submits fetchProviders to the worker pool.
 * fetchProviders sorts the groups by name and posts onProvidersLoaded back to the UI thread, where
 * showProviders builds one header row per group with its addons nested inside. Tapping an addon
 * opens its local HTML page in ActivityMapProviderInfo. An OK result from that screen also ends
 * this one with OK. The menu offers a help message and a dialog that can open the provider
 * website.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import unnamed.AddonGroup;
import unnamed.AddonGroup.AddonInfo;
import unnamed.AppFolders;
import unnamed.DialogWrapper;
import unnamed.IconUtil;
import unnamed.MapAddonUtils;
import unnamed.MessageDialogFragment;

public class ActivityProveedoresMapas extends MiSherlockFragmentActivity {

    public ArrayList<AddonGroup> providers;
    public LinearLayout linear_listview;

    /**
     * The progress dialog stays up until onProvidersLoaded dismisses it, after the worker has
     * scanned and sorted the addons off the UI thread.
     */
    public final void loadProviders() {
        displayProgressDialog(getString(R.string.conectando_), null, false);
        aplicacion.getWorkerPool().submit(() -> {
            fetchProviders();
        });
    }

    // Runs on a worker thread; installs the bundled addons when none are found
    public final void fetchProviders() {
        ArrayList<AddonGroup> providers;
        providers = MapAddonUtils.loadAddons();
        // If the first scan is empty, the bundled addons are installed and the scan is repeated
        // once. If it is still empty, the list simply shows no rows.
        if (providers.isEmpty()) {
            AppFolders.installAddon();
            providers = MapAddonUtils.loadAddons();
        }
        // Sorting uses String.compareTo, which is case-sensitive, so a group named "Zeta" sorts
        // before one named "alpha".
        Collections.sort(providers, (AddonGroup a, AddonGroup b) -> compareProviders(a, b));
        // The result is copied into a final local so the UI-thread lambda can capture it.
        final ArrayList<AddonGroup> loadedProviders = providers;
        runOnUiThread(() -> {
            onProvidersLoaded(loadedProviders);
        });
    }

    /**
     * Runs on the UI thread. showProviders only appends views, so each call adds a full set of
     * rows; onCreate calls the load once.
     */
    public final void onProvidersLoaded(final ArrayList<AddonGroup> loadedProviders) {
        dismissProgressDialog();
        this.providers = loadedProviders;
        showProviders();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) {
            return;
        }

        setContentView(R.layout.activity_main);
        setActionBar();

        // Container that showProviders fills with one header row per provider group.
        linear_listview = (LinearLayout) this.findViewById(R.id.linear_listview);
        loadProviders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 500 is the help icon and 600 the "more" icon; onOptionsItemSelected dispatches on
        // these same ids.
        MenuItem mi = menu.add(0, 500, 0, null);
        mi.setIcon(IconUtil.tint(R.drawable.botones_ayuda, aplicacion.settings.iconColor));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi = menu.add(0, 600, 0, null);
        mi.setIcon(IconUtil.tint(R.drawable.botones_mas, aplicacion.settings.iconColor));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Comparator used for the provider sort; both group names must be non-null.
     */
    public static int compareProviders(AddonGroup a, AddonGroup b) {
        return a.getName().compareTo(b.getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 600:
                // The "more" item asks for confirmation; its positive button calls openWebsite,
                // and cancel just closes the dialog.
                DialogWrapper.DialogBuilder ab = new DialogWrapper.DialogBuilder(this)
                        .setTitle(R.string.qa_orux_help)
                        .setMessage(R.string.map_more)
                        .setPositiveButton(R.string.go_web, (dialog, whichButton) -> {
                                openWebsite(dialog, whichButton);
                        });
                ab.setNegativeButton(R.string.cancel, null);
                ab.create().show();
                return true;
            // The help item shows an informational message fragment under the tag "creator".
            case 500:
                MessageDialogFragment.newInstance(getString(R.string.info),
                        getString(R.string.map_provider), false).showDialog(
                        getSupportFragmentManager(), "creator",
                        true);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void openWebsite(DialogInterface dialog, int whichButton) {
        String url = "https://www.mapprovider.example/cs/en/maps";
        // Opens the page through ACTION_VIEW; an exception from startActivity, such as no app able
        // to view it, is caught and nothing else happens.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            this.startActivity(appIntent);
        } catch (Exception ex) {
        }
    }

    public final void showProviders() {
        for (AddonGroup provider : providers) {
            View vi = View.inflate(this, R.layout.row_first, null);
            TextView textViewName = (TextView) vi.findViewById(R.id.textViewName);
            ImageView imageFirstArrow = (ImageView) vi.findViewById(R.id.imageFirstArrow);
            LinearLayout linear_scroll = (LinearLayout) vi.findViewById(R.id.linear_scroll);
            // Every group starts collapsed, with the left arrow showing.
            linear_scroll.setVisibility(View.GONE);
            imageFirstArrow.setBackgroundResource(R.drawable.arw_lt);

            // One listener is shared by the arrow and the name, so touching either flips the
            // nested list and the arrow icon. Returning false leaves the touch to the view's
            // normal handling.
            View.OnTouchListener toggleListener = (v, me) -> {
                if (linear_scroll.getVisibility() == View.VISIBLE) {
                    linear_scroll.setVisibility(View.GONE);
                    imageFirstArrow.setBackgroundResource(R.drawable.arw_lt);
                } else {
                    linear_scroll.setVisibility(View.VISIBLE);
                    imageFirstArrow.setBackgroundResource(R.drawable.arw_down);
                }
                return false;
            };

            imageFirstArrow.setOnTouchListener(toggleListener);
            textViewName.setOnTouchListener(toggleListener);
            textViewName.setText(provider.getName());
            // Each addon becomes a row inside the group's collapsible container; its click opens
            // the addon's info page.
            for (AddonInfo addonInfo : provider.getAddons()) {
                View vii = View.inflate(this, R.layout.row_third, null);
                vii.setOnClickListener(v -> {
                    openProviderInfo(addonInfo, v);
                });
                TextView textViewItemName = vii.findViewById(R.id.textViewItemName);
                TextView textViewItemPrice = vii.findViewById(R.id.textViewItemPrice);
                final String title = addonInfo.getTitle();
                final String price = addonInfo.getPrice();
                textViewItemName.setText(title);
                textViewItemPrice.setText(price);
                // The icon is optional: without icon.png in the addon directory, the row keeps the
                // layout's own image.
                File iconFile = new File(addonInfo.getDirectory(), "icon.png");
                if (iconFile.exists()) {
                    BitmapDrawable icon = new BitmapDrawable(getResources(), iconFile.getAbsolutePath());
                    ((ImageView) vii.findViewById(R.id.imageView1)).setImageDrawable(icon);
                }
                linear_scroll.addView(vii);
            }
            linear_listview.addView(vi);
        }

    }

    /**
     * Applies the same collapse/expand flip as the inline listener, with a touch-listener-shaped
     * signature; the adding and motionEvent parameters are not read.
     */
    public static boolean toggleSection(final LinearLayout layoutToToggle, final ImageView iconToDrawCircle, View adding, MotionEvent motionEvent) {
        if (layoutToToggle.getVisibility() == View.VISIBLE) {
            iconToDrawCircle.setBackgroundResource(R.drawable.arw_lt);
            layoutToToggle.setVisibility(View.GONE);
        } else {
            iconToDrawCircle.setBackgroundResource(R.drawable.arw_down);
            layoutToToggle.setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    // Opens the provider's localized index page, falling back to index.html
    public final void openProviderInfo(AddonGroup.AddonInfo addonInfo, View v) {
        Intent i = new Intent(this, ActivityMapProviderInfo.class);
        String lang = Aplicacion.instance.settings.appLocale;
        // The app locale's first two characters pick the page language. For example, "es_ES" gives
        // "es" and index_es.html. A null locale, or one starting with "--", falls back to the
        // device language. The locale must be at least two characters long.
        String country = (lang == null) ? "--" : lang.substring(0, 2);
        if ("--".equals(country)) {
            country = Aplicacion.locale.getLanguage();
        }
        File indexFile = new File(addonInfo.getDirectory(), String.format(Locale.US, "index_%s.html", country));
        new File(addonInfo.getDirectory()).listFiles();
        if (indexFile.exists()) {
            i.putExtra("url", "file://" + indexFile.getAbsolutePath());
        } else {
            i.putExtra("url", "file://" + addonInfo.getDirectory() + "/index.html");
        }
        // Started for a result so that onActivityResult can pass an OK from the info page back up.
        this.startActivityForResult(i, 99);
    }
}
