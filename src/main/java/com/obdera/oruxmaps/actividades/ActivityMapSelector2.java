/*
 * A tabbed screen for browsing and managing map sources: a ViewPager shows five map-list fragments
 * (online, offline, composite, WMS, WMTS), or only the offline list when the launching intent sets
 * "onlyOffline". The options menu and a "new map" dialog start other activities with request
 * codes, and onActivityResult uses those codes to refresh the lists, rebuild the map database or
 * run backup export (8) and import (9) on the application's worker pool. On resume, if
 * aplicacion.logger does not yet report loaded, a worker thread polls until it does and then
 * refreshes the visible fragment on the UI thread. A data URI in the launching or a new intent is
 * queued as a theme download, and in full mode the selected tab index is saved per profile under
 * "__l_m_sel".
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.util.List;

import androidx.appcompat.app.AlertDialog;
import unnamed.MapDbTools;
import unnamed.ConfirmDialog;
import unnamed.CompositeMapsFragment;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;
import androidx.fragment.app.FragmentManager;
import unnamed.MapLoader2;
import unnamed.MapSelectorFragment;
import unnamed.MessageKind;
import unnamed.MapDbSettingsFragment;
import unnamed.OnlineMapDeleteFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import unnamed.AppConstants;
import unnamed.ProfileUtils;
import unnamed.ActionBarSetup;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import unnamed.ShowcaseViews;
import unnamed.AppFlags;
import unnamed.AppLogger;
import unnamed.WmsListFragment;
import unnamed.WmtsFragment;

public class ActivityMapSelector2 extends MiSherlockFragmentActivity  {
    /**
     * Set from the launching intent in onCreate. When true, the pager has a single page that is
     * mapped to index 1 (offline) for both title and fragment, and the selected tab is neither
     * restored nor saved.
     */
    public boolean onlyOffline;
    /**
     * Static, so shared by every instance; onCreate replaces this default with the dark or light
     * gray resource according to the theme setting.
     */
    public static int grayColor = 0xffbbbbbb;
    public static int accentGray;

    @Override
    @SuppressLint({"ResourceType", "MissingSuperCall"})
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState, aplicacion.settings.activityTheme);

        // Returns before any layout or view setup, so none of the fields below are initialised in
        // that case.
        if (finishIfAppNotStarted()) return;

        setContentView(R.layout.activity_map_selector2_tabs);

        // Color accent
        accentGray = aplicacion.getResources().getColor(R.color.gray_r2);

        grayColor = getResources().getColor(aplicacion.settings.darkTheme ? R.color.gray_d : R.color.gray_l);

        Intent intent = getIntent();
        onlyOffline = intent.getBooleanExtra("onlyOffline", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBar();

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setBackgroundResource(R.color.gray_r);

        ViewPager viewPager = findViewById(R.id.viewpager);
        tabLayout.setupWithViewPager(viewPager);
        // The TabLayout is bound to the pager before the adapter is set; its tabs are created from
        // the adapter's pages, so setupTabIcons must run after setAdapter for getTabAt to find
        // them.
        MapTypePagerAdapter mapTypePagerAdapter = new MapTypePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mapTypePagerAdapter);
        setupTabIcons(tabLayout);
        if (!onlyOffline) {
            // restore the last selected tab
            int option = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).getInt("__l_m_sel", 0);
            TabLayout.Tab def = tabLayout.getTabAt(option);
            if (def != null) def.select();
            // The listener is added after the restored tab is selected, so restoring does not
            // write the preference again; only later page changes are saved.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    ProfileUtils.getProfileEditor(aplicacion.settings.profileName).putInt("__l_m_sel",position).apply();

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        ActionBarSetup.apply(this);

        Uri uri = intent.getData();
        // The "istheme" extra is read here with a default of false and passed along with the URI
        // string.
        if (uri!=null)  startThemeDownload(uri.toString(), intent.getBooleanExtra("istheme", false));

    }

    /**
     * Maps page positions to tab titles and fragment types. Positions 0 to 4 are online, offline,
     * composite, WMS and WMTS, in the same order as tabTitles and the icons set in setupTabIcons.
     */
    public class MapTypePagerAdapter extends FragmentPagerAdapter  {
        public int pageCount = 1;
        public int[] tabTitles = {
                R.string.online,
                R.string.offline,
                R.string.composite,
                R.string.wms,
                R.string.wmts,

        };

        public  MapTypePagerAdapter(FragmentManager fm){
            // Behaviour value 1 of FragmentPagerAdapter resumes only the current page's fragment;
            // the adapter still marks only the primary page as menu-visible, which
            // getVisibleFragment relies on.
            super(fm, 1);
            // Five pages in full mode, matching the five entries of tabTitles; a single page in
            // offline-only mode.
            pageCount = onlyOffline ? 1 : 5;
        }
        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // In offline-only mode the only position, 0, is remapped to 1, so the single tab shows
            // the offline title.
            position = onlyOffline ? 1 : position;
            return getString(tabTitles[position]);
        }

        @Override
        public Fragment getItem(int position) {
            position = onlyOffline ? 1 : position;
            MapSelectorFragment mapListFragment;
            switch (position) {
                case 0: mapListFragment = new OnlineMapDeleteFragment(); break;
                case 1: mapListFragment = new MapDbSettingsFragment(); break;
                case 2: mapListFragment = new CompositeMapsFragment(); break;
                case 3: mapListFragment = new WmsListFragment(); break;
                case 4: mapListFragment = new WmtsFragment(); break;
                // Only positions 0 to 4 are valid; anything else means the page count and this
                // switch disagree.
                default: throw new IllegalStateException("Unexpected value: " + position);
            }
            return mapListFragment;
        }
    }

    /**
     * Genera la descarga de temas
     */
    public final void startThemeDownload(String url, boolean istheme) {
        // Queues a theme-type download job with the URL and a fixed notification extra; the job
        // runs in the download service, not on this activity's thread.
        Intent intent = new Intent(this, SimpleJobIntentServiceDownload.class);
        intent.putExtra("notification", 33);
        int tipo = SimpleJobIntentServiceDownload.DownloadType.TEMA.id;
        intent.putExtra("tipo", tipo);
        intent.putExtra("url", url);
        SimpleJobIntentServiceDownload.enqueueWork(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selection_map_on_l, menu);
        // The two add-map items are mutually exclusive, chosen by AppFlags.partnerMaps.
        menu.findItem(R.id.menu_anyadir).setVisible(!AppFlags.partnerMaps);
        menu.findItem(R.id.menu_anyadir_lt).setVisible(AppFlags.partnerMaps);
        // The buy item is hidden only when the build is not free and either play purchase is off
        // or already paid; with AppFlags.free true it stays visible in every case.
        if (!AppFlags.playPurchase || AppFlags.paid) {
            if (!AppFlags.free) {
                menu.findItem(R.id.menu_comprar).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // A data URI delivered to an existing instance starts a theme download, the same way
        // onCreate handles it.
        if (uri!=null)  startThemeDownload(uri.toString(), intent.getBooleanExtra("istheme", false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id==R.id.menu_refresh_map) {
            // Clears maps only in the fragment on the current page, found through its menu
            // visibility.
            MapSelectorFragment fragment = (MapSelectorFragment) getVisibleFragment();
            if (fragment != null) {
                fragment.clearAllMapsAsync();
            }
            return true;
        }

        if (id==R.id.menu_anyadir_lt) {
            Intent mi = new Intent(this,ActivityMapsforgeDown.class);
            mi.putExtra("url", "https://lifetimetrailmaps.net/mapfiles/");
            // Request code 7 is not among the codes that make onActivityResult refresh the lists.
            startActivityForResult(mi, 7);
            return true;
        }

        if (id==R.id.menu_comprar) {
            boolean free = AppFlags.free;
            Intent mi = new Intent(this,MiBaseGamePlayActivity.class);
            mi.putExtra("app_name",getString(R.string.app_name));
            mi.putExtra("free",free);
            // Code 888 is handled at the end of onActivityResult whenever AppFlags.playPurchase is
            // on, whatever the result code.
            startActivityForResult(mi, 888);
            return true;
        }

        if (id==R.id.menu_save) {
            ConfirmDialog dialogFragment= ConfirmDialog.newInstance(getString(R.string.save_maps), true);
            // Confirming runs saveMaps, which calls chooseMapFolder(8) and leads to a backup
            // export.
            dialogFragment.setOnConfirm(this::saveMaps);
            dialogFragment.show(getSupportFragmentManager(), "sm", true);
            return true;
        }
        if (id==R.id.menu_restore) {
            ConfirmDialog dialogFragment= ConfirmDialog.newInstance(getString(R.string.restore_maps), true);
            dialogFragment.setOnConfirm(this::restoreMaps);
            dialogFragment.show(getSupportFragmentManager(), "rm", true);
            return true;
        }
        if (id==R.id.menu_anyadir) {
            // Opens an external page in a browser instead of showing the dialog; if no activity
            // can handle it, the exception is swallowed and nothing happens.
            if (AppFlags.externalDataPage) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://trugis.sci.waikato.ac.nz/oruxmap/data.html"));
                try {
                    startActivity(intent);
                } catch (Exception e) {}
                return true;
            }

            AlertDialog.Builder b = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
            ViewGroup menu =  (ViewGroup) View.inflate(this, R.layout.new_map_opts, null);
            b.setView(menu);
            // The positive button is labelled cancel and has no listener, so it only closes the
            // dialog.
            b.setPositiveButton(R.string.cancel, null);
            b.setCancelable(true);

            // handle menu actions
            final Dialog dialog = b.create();
            // All five buttons share this listener, which dispatches on the clicked view's id and
            // then dismisses the dialog.
            View.OnClickListener listener = view -> onNewMapOptionClick(dialog, view);

            View viewMaps = menu.findViewById(R.id.b_v_maps);
            viewMaps.setOnClickListener(listener);

            View comprar = menu.findViewById(R.id.b_comp_on);
            comprar.setOnClickListener( listener);

            View descargas = menu.findViewById(R.id.b_other);
            descargas.setOnClickListener(listener);

            View wms = menu.findViewById(R.id.b_wms);
            wms.setOnClickListener(listener);

            View wmts = menu.findViewById(R.id.b_wmts);
            wmts.setOnClickListener(listener);

            dialog.show();
            return true;
        }

        if (id == R.id.menu_help) {
            showHelpTour();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume while the database is still unloaded shows the progress dialog again and
        // submits another waiting task.
        if (!aplicacion.logger.isLoaded()) loadMapDbInBackground();
    }

    public final void loadMapDbInBackground() {
        // The dialog stays up until reloadVisibleFragment dismisses it on the UI thread after
        // loading completes.
        displayProgressDialog(getString(R.string.generando_mapdb), null, false);

        Runnable mapDbLoad = () -> {
            waitForMapDb();
        };
        aplicacion.getWorkerPool().submit(mapDbLoad);

    }

    private void waitForMapDb() {
        // Polls every 250 ms with no time limit; interruptions are ignored, so the loop ends only
        // when loading finishes.
        while (!aplicacion.logger.isLoaded()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                //ignore
            }
        }
        // UI work is skipped once the activity is destroyed or finishing.
        if (!destroyed && !isFinishing()) {
            runOnUiThread(this::reloadVisibleFragment);
        }
    }

    private void reloadVisibleFragment() {
        dismissProgressDialog();
        MapSelectorFragment mapFragment = (MapSelectorFragment) getVisibleFragment();
        if (mapFragment != null) {
            mapFragment.refreshList();
        }
    }

    /**
     * Request codes used here: 7 for the mapsforge download screen, 5 for composite creation, 3
     * for the providers list, 2 for WMS and 4 for WMTS; only 2, 4 and 5 trigger a list refresh on
     * return.
     */
    private void onNewMapOptionClick(Dialog dialog, View view) {
        int id = view.getId();
        if (id == R.id.b_v_maps) {
            // lanzar intent para descarga mapsforge
            startActivityForResult(new Intent(this, ActivityMapsforgeDown.class),7);
        } else if (id == R.id.b_comp_on) {
            // lanzar intent para composite online
            Intent intent = new Intent(this, ActivityCompositeOnlineCreation.class);
            intent.putExtra("cuadrado", false);
            startActivityForResult(intent, 5);
        } else if (id == R.id.b_other) {
            // lanzar intent descargas
            if (AppFlags.externalDataPage) {
                // Browser launch failures in this and the next branch are swallowed, like the one
                // in onOptionsItemSelected.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://trugis.sci.waikato.ac.nz/oruxmap/data.html"));
                try {
                    startActivity(intent);
                } catch (Exception e) {}
            } else if (AppFlags.downloadCenterAlt || AppFlags.downloadCenter) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://centrodedescargas.cnig.es/CentroDescargas/loadMapasMoviles.do"));
                try {
                    startActivity(intent);
                } catch (Exception e) {}
            } else {
                startActivityForResult(new Intent(ActivityMapSelector2.this,
                        ActivityProveedoresMapas.class), 3);
            }
        } else if (id == R.id.b_wms) {
            // lanza wmscreation
            startActivityForResult(new Intent(ActivityMapSelector2.this,
                    ActivityWmsCreation2.class), 2);
        } else if (id == R.id.b_wmts) {
            // lanza wmtscreation
            startActivityForResult(new Intent(ActivityMapSelector2.this,
                    ActivityWmtsCreation2.class), 4);
        }


        // The dialog is dismissed after any click, including ids that match no branch.
        dialog.dismiss();
    }

    /**
     * Runs as the MapLoader2 completion callback: installs the builder as the application
     * dispatcher, reloads with argument 1, then moves the UI update to the main thread.
     */
    private void finishMapDbCreation(MapLoader2 mapDbBuilder) {
        Aplicacion.instance.setDispatcher(mapDbBuilder);
        Aplicacion.instance.logger.reload(1);
        runOnUiThread(ActivityMapSelector2.this::onDatabaseReady);
    }

    /**
     * If the current page is the online list, that list is refreshed; otherwise the first tab is
     * selected instead of refreshing the current page.
     */
    private void onDatabaseReady() {
        if (!destroyed && !isFinishing()) {
            dismissProgressDialog();
            MapSelectorFragment mapFragment = (MapSelectorFragment) getVisibleFragment();
            if (mapFragment != null) {
                if (mapFragment instanceof OnlineMapDeleteFragment) {
                    mapFragment.refreshList();
                } else {
                    TabLayout tabLayout = findViewById(R.id.tabs);
                    TabLayout.Tab first = tabLayout.getTabAt(0);
                    if (first != null) first.select();
                }
            }
        }
    }

    /**
     * Builds a guided tour: first an item describing the current tab, then refresh, then add and
     * buy when they are on the toolbar, and finally the overflow button.
     */
    public final void showHelpTour() {
        MaterialShowcaseSequence tutorialBuilder = new MaterialShowcaseSequence(this);
        tutorialBuilder.setConfig(ShowcaseViews.createDefaultConfig(this));

        String finish = this.getString(R.string.exit2);
        String next = this.getString(R.string.next);
        String title = this.getString(R.string.title_upper_wpt);


        int res;
        MapSelectorFragment mapFragment = (MapSelectorFragment) getVisibleFragment();
        if (mapFragment != null)  {
            if (mapFragment instanceof MapDbSettingsFragment) {
                res = R.string.maps_info_off2;

            } else if (mapFragment instanceof CompositeMapsFragment) {
                res = R.string.maps_info_multi;
            } else {
                res = R.string.maps_info_on2;
            }
            // Offline and composite tabs have their own text; every other tab type gets the online
            // text.
            tutorialBuilder.addSequenceItem(ShowcaseViews.showForViewAlternate(this, findViewById(R.id.menu_refresh_map), getString(res)));
        }

        tutorialBuilder.addSequenceItem(findViewById(R.id.menu_refresh_map), title ,this.getString(R.string.h_refresh_maps), next, finish);

        // findViewById returns null for a menu item that is hidden or not shown on the toolbar, so
        // such items are left out of the tour.
        if (findViewById(R.id.menu_anyadir) != null) tutorialBuilder.addSequenceItem(findViewById(R.id.menu_anyadir), title,  this.getString(R.string.h_more_maps), next, finish);
        if (findViewById(R.id.menu_comprar) != null) tutorialBuilder.addSequenceItem(findViewById(R.id.menu_comprar), title,  this.getString(R.string.h_buy_maps), next, finish);
        tutorialBuilder.addSequenceItem(findViewById(R.id.action_more), title,  this.getString(R.string.h_plus_maps), next, finish);


        tutorialBuilder.start();
    }

    @SuppressLint("ResourceType")
    public final void setupTabIcons(TabLayout tabLayout) {
        // Offline-only mode has a single tab; getTabAt(1) or higher would return null there and
        // throw on setIcon.
        if (onlyOffline) {
            tabLayout.getTabAt(0).setIcon(R.drawable.botones_mapas);
        } else {
            tabLayout.getTabAt(0).setIcon(R.drawable.maps_online);
            tabLayout.getTabAt(1).setIcon(R.drawable.botones_mapas);
            tabLayout.getTabAt(2).setIcon(R.drawable.botones_capa_total);
            tabLayout.getTabAt(3).setIcon(R.drawable.maps_online);
            tabLayout.getTabAt(4).setIcon(R.drawable.maps_online);
        }
        tabLayout.setSelectedTabIndicatorColor(Color.BLUE);
        // Unselected tab text is light gray and selected text is white.
        tabLayout.setTabTextColors(Color.parseColor("#C2C2C2"), Color.WHITE);
        tabLayout.setTabIconTintResource(R.drawable.color_state);
    }

    /**
     * @return The fragment visible in viewgroup or null if none.
     */
    public final Fragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for(Fragment fragment : fragments){
            if(fragment != null && fragment.isMenuVisible())
                return fragment;
        }
        return null;
    }

    private void saveMaps() {
        // Code 8 leads to exporting a backup into the chosen folder.
        chooseMapFolder(8);
    }

    private void restoreMaps() {
        // Code 9 leads to importing a backup from the chosen folder.
        chooseMapFolder(9);
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Keeps the low 16 bits, so a request started from a fragment, whose code carries the
        // fragment index in the upper bits, still matches the plain codes below.
        request = request & 0xFFFF;
        if (result == RESULT_OK) {

            if (request == 1
                    || request == 2
                    || request == 4
                    || request == 5
            ) {
                // Refreshes every map-list fragment held by the manager, not only the visible one.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof MapSelectorFragment) {
                        ((MapSelectorFragment) fragment).refreshList();
                    }
                }
            } else if (request == 8
                    || request == 9) {
                if (intent != null) {
                    // The chooser returns its picks as a serializable list of LocalFile; only the
                    // first entry is used as the backup folder.
                    List<LocalFile> selectedFiles = (List<LocalFile>) intent.getSerializableExtra("results");
                    if (selectedFiles != null && selectedFiles.size() > 0) {
                        final String root = selectedFiles.get(0).getAbsolutePath();
                        if (request == 8) {
                            runCopyResultAsync(root);
                        } else runDownloadResultAsync(root);
                    }
                }
            }
        }


        // compra gpgplay
        if (AppFlags.playPurchase && request == 888) {
            displayProgressDialog(getString(R.string.generando_mapdb), null, false);
            MapLoader2 mapDbBuilder = new MapLoader2();
            // Rebuilds the map database in the background; finishMapDbCreation runs when
            // MapLoader2 calls back.
            mapDbBuilder.startLoading(this, ()-> finishMapDbCreation(mapDbBuilder));
        }
    }

    public final void runCopyResultAsync(String root) {
        // Backup work runs on the worker pool to keep file IO off the UI thread; the completion
        // message is posted from there.
        aplicacion.getWorkerPool().execute(() -> {
            showCopyResult(root);
        });
    }

    public final void runDownloadResultAsync(String root) {
        aplicacion.getWorkerPool().execute(() -> {
            showDownloadResult(root);
        });
    }

    private void showCopyResult(String root) {
        // Writes a backup of the map database into root, then reports done.
        MapDbTools.exportBackup(root, "");
        aplicacion.showMessage(R.string.done,1, MessageKind.INFO);
    }

    private void showDownloadResult(String root) {
        // Imports from root, then writes a backup into the app's own maps folder, passing "."
        // where the export to a chosen folder passes an empty string.
        MapDbTools.importBackup(root, "");
        MapDbTools.exportBackup(Aplicacion.instance.getStorageDir() + AppConstants.MAPS_FOLDER, ".");
        aplicacion.showMessage(R.string.done,1, MessageKind.INFO);
    }

    public final void chooseMapFolder(int requestCode) {
        // no folder picker: use the default maps folder
        if (aplicacion.getStorageDir().startsWith(aplicacion.getFilesDir().getAbsolutePath())) {
            if (requestCode == 8) {
                runCopyResultAsync(aplicacion.getStorageDir() + AppConstants.MAPS_FOLDER);
            } else {
                runDownloadResultAsync(aplicacion.getStorageDir() + AppConstants.MAPS_FOLDER);
            }
            return;
        }

        Intent intent = new Intent(this, MiFileChooserActivity.class);
        intent.putExtra("nostatus", AppFlags.noStatus);
        // file chooser
        intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
        final LocalFile root = new LocalFile(Aplicacion.instance.getStorageDir());
        intent.putExtra("rootpath", (Parcelable) root);
        startActivityForResult(intent, requestCode);
    }


}
