/*
 * Shows the user's map collections as swipeable pages (online, offline, composite, WMS, WMTS), cut
 * down to the offline page alone or to online and offline, depending on an intent flag and basic
 * mode. The tab names, icons and the pager adapter's page count are all derived from the same two
 * flags, so they stay the same length. In portrait a TabLayout is tied to the pager; in landscape
 * a spinner in the toolbar drives it instead. The current page index lives in selectedTab, is
 * saved to profile preferences on every page change, and lets getVisibleFragment find the fragment
 * whose "tag" argument matches. Menu actions save or restore the map database through a folder
 * picker, run the work on the app's worker pool, and finish on the UI thread by dismissing the
 * progress dialog and refreshing the lists.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.util.List;

import unnamed.MapDbTools;
import unnamed.ShowcaseViews;
import unnamed.ScreenCapture;
import unnamed.ListDialogBuilder;
import unnamed.OnlineMapDeleteFragment;
import unnamed.WmsListFragment;
import unnamed.AppConstants;
import unnamed.WmtsFragment;
import unnamed.IntentResultContract;
import androidx.activity.result.ActivityResultLauncher;
import unnamed.MapSelectorFragment;
import unnamed.CompositeMapsFragment;
import unnamed.MapPageTransformer;
import unnamed.BuildFlags;
import unnamed.IconUtil;
import unnamed.ProfileUtils;
import unnamed.MapDbSettingsFragment;
import unnamed.MapLoader2;
import unnamed.MessageDialogFragment;

/**
 * Este es el selector de mapas
 * Aqui se elige que mapas se van a usar
 */
public class ActivityMapSelector3 extends MiSherlockFragmentActivity {

    /**
     * Local request codes used only inside launchFolderPicker to choose between export and import;
     * the launchers below deliver the actual results.
     */
    private static final int REQUEST_EXPORT_PICK = 8;
    private static final int REQUEST_IMPORT_PICK = 0x09;
    /**
     * Launchers are registered as field initializers, so registration happens while the activity
     * is constructed, before it starts, as the Activity Result API requires; each one routes its
     * result to its own handler.
     */
    public final ActivityResultLauncher<Intent> restoreMapsLauncher = registerForActivityResult(
            new IntentResultContract(),
            result -> onImportResult(result));
    public final ActivityResultLauncher<Intent> saveMapsLauncher = registerForActivityResult(
            new IntentResultContract(),
            result -> onSaveResult(result));
    public final ActivityResultLauncher<Intent> refreshFragmentsLauncher = registerForActivityResult(
            new IntentResultContract(),
            result -> onRefreshResult(result));

    /**
     * Unlike the other three launchers, the result is cast to ActivityResult before it is passed
     * to onPurchaseResult.
     */
    public final ActivityResultLauncher<Intent> purchaseLauncher = registerForActivityResult(
            new IntentResultContract(),
            result -> onPurchaseResult((ActivityResult) result));
    /**
     * Only created in landscape; stays null in portrait, so the page-change callback checks for
     * null before syncing it.
     */
    public Spinner spinner;
    /**
     * Pager position of the current page, matched against each fragment's "tag" argument in
     * getVisibleFragment.
     */
    public int selectedTab;
    public ViewPager2 viewPager;
    /**
     * Read from the "onlyOffline" intent extra; when true the pager holds a single page.
     */
    public boolean offlineOnly;
    public TabLayout tabLayout;

    /**
     * Both arrays are indexed by pager position, so they must hold at least as many entries as the
     * adapter has pages.
     */
    public static void configureTab(String[] tabNames, int[] iconos, TabLayout.Tab tab, int position) {
        tab.setText(tabNames[position])
                .setIcon(iconos[position]);
    }

    /**
     * Static accessors used by the anonymous listener classes below.
     */
    public static Spinner getSpinner(ActivityMapSelector3 activity) {
        return activity.spinner;
    }

    public static boolean isOfflineOnly(ActivityMapSelector3 activity) {
        return activity.offlineOnly;
    }

    public static ViewPager2 getViewPager(ActivityMapSelector3 activity) {
        return activity.viewPager;
    }

    public static void setSelectedTab(ActivityMapSelector3 activity, int selectedTab) {
        activity.selectedTab = selectedTab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes the configured theme to the base activity before any views are created.
        super.onCreate(savedInstanceState, aplicacion.settings.theme);
        // Returns before the layout is inflated when finishIfAppNotStarted reports true, so none
        // of the setup below runs.
        if (finishIfAppNotStarted()) return;

        setContentView(R.layout.activity_map_selector2);

        Intent intent = getIntent();
        offlineOnly = intent.getBooleanExtra("onlyOffline", false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.toolbar_map_r);
        setSupportActionBar(toolbar);
        setActionBar();
        // TABS
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_accent));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.gray_r));
        tabLayout.setTabTextColors(getResources().getColor(R.color.base_d_m), getResources().getColor(R.color.base_t_l));
        tabLayout.setTabIconTintResource(R.color.selector_dark_m);

        viewPager = findViewById(R.id.viewpager);
        MapPagerAdapter adapter = new MapPagerAdapter();
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        // Three tab sets of length 1, 2 or 5, chosen by the same flags in the same order as
        // MapPagerAdapter's itemCount; e.g. offlineOnly false with basicMode true gives Online and
        // Offline, with itemCount 2.
        final String[] tabNames;
        if (offlineOnly)
            tabNames = new String[]{getString(R.string.offline)};
        else if (aplicacion.settings.basicMode)
            tabNames = new String[]{getString(R.string.online), getString(R.string.offline)};
        else
            tabNames = new String[]{getString(R.string.online), getString(R.string.offline), getString(R.string.composite), getString(R.string.wms), getString(R.string.wmts)};

        // Parallel to tabNames: same branch conditions and same lengths, one icon per tab.
        final int[] iconos;
        if (offlineOnly)
            iconos = new int[]{R.drawable.botones_mapas};
        else if (aplicacion.settings.basicMode)
            iconos = new int[]{R.drawable.maps_online, R.drawable.botones_mapas};
        else
            iconos = new int[]{R.drawable.maps_online, R.drawable.botones_mapas, R.drawable.botones_capa_total, R.drawable.maps_online, R.drawable.maps_online};
        // Restores the last selected page from the profile preferences, defaulting to the first
        // page.
        selectedTab = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getInt("__l_m_sel", 0);
        // Clamps a stale index, e.g. 3 saved in full mode becomes 0 once basic mode leaves only 2
        // tabs.
        if (selectedTab >= tabNames.length) selectedTab = 0;

        // Comparing the display's width and height decides the orientation: landscape when height
        // is less than width.
        int lienzoWidth = getResources().getDisplayMetrics().widthPixels;
        int lienzoHeight = getResources().getDisplayMetrics().heightPixels;
        // En horizontal se usa un spinner en la toolbar en lugar de las pestañas
        if (lienzoHeight < lienzoWidth) {
            // In landscape the tab strip is hidden and the spinner below replaces it; otherwise
            // the else branch attaches a TabLayoutMediator, with auto refresh and smooth scroll
            // enabled, that labels tabs through configureTab.
            tabLayout.setVisibility(View.GONE);
            spinner = new Spinner(this);
            spinner.setBackground(null);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Inflates a fresh row on every call rather than reusing convertView; the
                    // closed spinner shows the icon tinted with the text colour.
                    convertView = View.inflate(ActivityMapSelector3.this, R.layout.spinner_dd, null);
                    ImageView iv = convertView.findViewById(R.id.ivCountry);
                    TextView tv = convertView.findViewById(R.id.tvCountry);
                    tv.setText(tabNames[position]);
                    iv.setImageDrawable(IconUtil.tint(iconos[position], aplicacion.settings.textColor));
                    return convertView;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Drop-down rows reuse the stock view and only add a start-side icon tinted
                    // with the icon colour; with density 2.0, dp5 is 10 px, giving 10 px padding
                    // and a 20 px gap between icon and text.
                    View retval = super.getDropDownView(position, convertView, parent);
                    int dp5 = (int) (Aplicacion.instance.settings.density * 5f);
                    if (retval instanceof TextView) {
                        TextView tv = (TextView) retval;
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        tv.setCompoundDrawablePadding(dp5 * 2);
                        retval.setPadding(dp5, dp5, dp5, dp5);
                        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(IconUtil.tint(iconos[position], aplicacion.settings.iconColor), null, null, null);
                    }
                    return retval;
                }
            };
            spinner.setAdapter(spinnerAdapter);

            // Inserted at index 0 so the spinner comes before the toolbar's other children.
            toolbar.addView(spinner, 0);
            // The initial selection mirrors the restored tab index.
            spinner.setSelection(selectedTab);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Moves the pager without animation; the pager's page-change callback then
                    // saves the index.
                    getViewPager(ActivityMapSelector3.this).setCurrentItem(position, false);
                    // Recolours the closed spinner's text view with the configured text colour.
                    if (view instanceof TextView) ((TextView) view).setTextColor(aplicacion.settings.textColor);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Layout params exist only after addView; the width is fixed at 260 dp, e.g. 780 px at
            // density 3.
            ViewGroup.LayoutParams ll = spinner.getLayoutParams();
            ll.width = (int) (aplicacion.settings.density * 260f);
            spinner.setLayoutParams(ll);

        } else
            new TabLayoutMediator(tabLayout, viewPager, true, true, (tab, position) ->
                    configureTab(tabNames, iconos, tab, position)).attach();

        // The transformer, the initial page and the callback are set up in both orientations,
        // after the tabs or the spinner are in place.
        viewPager.setPageTransformer(new MapPageTransformer(1));
        viewPager.setCurrentItem(selectedTab, false);
        // Every page change, whether from a tab tap, a swipe or the spinner, ends here, so this is
        // the only place the selection is stored and the spinner kept in sync.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setSelectedTab(ActivityMapSelector3.this, position);
                // apply() writes the preference asynchronously, without blocking the UI thread.
                ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName).putInt("__l_m_sel", position).apply();
                if (getSpinner(ActivityMapSelector3.this) != null)
                    getSpinner(ActivityMapSelector3.this).setSelection(position);
            }
        });

        ScreenCapture.setAutoOrientation(this);
        // A data URI in the launch intent is handed to downloadTheme together with the "istheme"
        // extra.
        Uri data = intent.getData();
        if (data != null)
            downloadTheme(data.toString(), intent.getBooleanExtra("istheme", false));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The add item is always shown; the buy item stays as inflated for store builds without
        // the pro unlock and for free builds, and is hidden in every other case.
        inflater.inflate(R.menu.selection_map_on_l, menu);
        menu.findItem(R.id.menu_anyadir).setVisible(true);
        if ((BuildFlags.storeBuild && !BuildFlags.proUnlocked) || BuildFlags.freeBuild) {
        } else {
            menu.findItem(R.id.menu_comprar).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Intents delivered to the running instance get the same URI handling as in onCreate.
        super.onNewIntent(intent);
        Uri data = intent.getData();
        if (data != null)
            downloadTheme(data.toString(), intent.getBooleanExtra("istheme", false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itid = item.getItemId();
        if (itid == android.R.id.home) {
            finish();
            return true;
        }
        if (itid == R.id.menu_refresh_map) {
            // Acts on the fragment whose "tag" matches selectedTab; nothing happens if that page
            // hasn't been created yet.
            MapSelectorFragment fragmento = (MapSelectorFragment) getVisibleFragment();
            if (fragmento != null) fragmento.clearAllMapsAsync();
            return true;
        }
        if (itid == R.id.menu_comprar) {
            // Launched through purchaseLauncher so that onPurchaseResult runs when the screen
            // returns.
            Intent intent = new Intent(ActivityMapSelector3.this, MiBaseGamePlayActivity.class);
            intent.putExtra("app_name", getString(R.string.app_name));
            intent.putExtra("free", BuildFlags.freeBuild);
            purchaseLauncher.launch(intent);
            return true;
        }
        if (itid == R.id.menu_save) {
            // Confirmation dialog; saveMaps runs only on accept. The tags "sm" and "rm" tell the
            // two dialogs apart in the fragment manager.
            MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithType(null, this.getString(R.string.save_maps), true, 3);
            dialog.setAcceptListener(this::saveMaps);
            dialog.showDialog(getSupportFragmentManager(), "sm", true);
            return true;
        }
        if (itid == R.id.menu_restore) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithType(null, this.getString(R.string.restore_maps), true, 3);
            dialog.setAcceptListener(this::restoreMaps);
            dialog.showDialog(getSupportFragmentManager(), "rm", true);
            return true;
        }
        // Basic mode offers a list chooser; otherwise the download screen opens through
        // refreshFragmentsLauncher, so every list is refreshed on return whatever its result.
        if (itid == R.id.menu_anyadir) { //acceso a descarga de mapas
            if (aplicacion.settings.basicMode) {
                showAddMapsDialog();
            } else {
                refreshFragmentsLauncher.launch(new Intent(ActivityMapSelector3.this, ActivityMapsforgeDown.class));
            }
            return true;
        }
        if (itid == R.id.menu_help) { showHelp(); return true; }

        return super.onOptionsItemSelected(item);
    }

    private void showAddMapsDialog() {
        // The chosen index is passed to onAddMapsChoice.
        new ListDialogBuilder().show(this, this::onAddMapsChoice, R.array.entries_list_mfd, getString(R.string.add_maps2));
    }

    private void saveMaps() { //Exportar
        launchFolderPicker(REQUEST_EXPORT_PICK);
    }

    /**
     * The progress dialog is shown before the job is queued; rebuildMapDb later dismisses it
     * through onMapDbRebuilt on the UI thread.
     */
    private void rebuildMapDbAsync() {
        displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        aplicacion.getWorkerPool().submit(this::rebuildMapDb);
    }

    private void showHelp() {
        // Builds a sequence with an optional first step describing the current page, then refresh,
        // then add and buy only when their menu views exist, then the overflow button.
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence showcase = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);
        showcase.setConfig(ShowcaseViews.createDefaultConfig(this));

        String hideText = getString(R.string.exit2);
        String nextText = getString(R.string.next);
        String title = getString(R.string.title_upper_wpt);

        MapSelectorFragment fragmento = (MapSelectorFragment) getVisibleFragment();
        if (fragmento != null) {
            int msg;
            // The page's type picks the message; any fragment that is neither offline nor
            // composite gets the online text.
            if (fragmento instanceof MapDbSettingsFragment) msg = R.string.maps_info_off2;
            else if (fragmento instanceof CompositeMapsFragment) msg = R.string.maps_info_multi;
            else msg = R.string.maps_info_on2;
            showcase.addSequenceItem(ShowcaseViews.showForViewAlternate(this, findViewById(R.id.menu_refresh_map), getString(msg)));
        }
        showcase.addSequenceItem(findViewById(R.id.menu_refresh_map), title, getString(R.string.h_refresh_maps), nextText, hideText);
        if (findViewById(R.id.menu_anyadir) != null)
            showcase.addSequenceItem(findViewById(R.id.menu_anyadir), title, getString(R.string.h_more_maps), nextText, hideText);
        if (findViewById(R.id.menu_comprar) != null)
            showcase.addSequenceItem(findViewById(R.id.menu_comprar), title, getString(R.string.h_buy_maps), nextText, hideText);
        showcase.addSequenceItem(findViewById(R.id.action_more), title, getString(R.string.h_plus_maps), nextText, hideText);
        showcase.start();
    }

    /**
     * Choice 0 opens the in-app downloader; any other index opens the URL at the same index of
     * entries_list_mfd_url, so that array must line up with entries_list_mfd. Exceptions thrown by
     * startActivity are caught and ignored.
     */
    public final void onAddMapsChoice(DialogInterface dialog, int choice) {
        Intent intent;
        if (choice == 0) {
            intent = new Intent(ActivityMapSelector3.this, ActivityMapsforgeDown.class);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            String[] opts = getResources().getStringArray(R.array.entries_list_mfd_url);
            intent.setData(Uri.parse(opts[choice]));
        }
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Refreshes every MapSelectorFragment held by the fragment manager, not only the visible page.
     */
    private void refreshFragments() {
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof MapSelectorFragment)
                ((MapSelectorFragment) fragment).refreshList();
    }

    /**
     * UI-thread tail of importMapDb: closes the dialog opened by importMapDbFromPath and refreshes
     * the current page.
     */
    public final void onMapsLoaded() {
        dismissProgressDialog();
        MapSelectorFragment fragmento = (MapSelectorFragment) getVisibleFragment();
        if (fragmento != null) fragmento.refreshList();
    }

    /**
     * IMPORT/RESTORE MAP DATABASE
     */
    public final void importMapDb(String rutaDBFile_compressed) {
        // Runs on a worker thread: imports the backup, then writes a backup into the maps folder
        // under storage, and only after that reloads the three map collections.
        MapDbTools.importBackup(rutaDBFile_compressed, "");
        MapDbTools.exportBackup(Aplicacion.instance.getStorageDir() + AppConstants.MAPS_DIR, ".");
        // Uses the main-thread toast helper because this code runs off the UI thread.
        aplicacion.showToastResourceOnMain(R.string.done, Toast.LENGTH_LONG, 1);

        aplicacion.logger.getOfflineMaps().load();
        aplicacion.logger.onlineMaps.load();
        aplicacion.logger.multiMaps.load();

        // The UI update is skipped once the activity is destroyed or finishing, so views of a dead
        // activity are never touched.
        if (!destroyed && !isFinishing())
            runOnUiThread(this::onMapsLoaded);
    }

    /**
     * EXPORT MAPS/SAVE
     */
    public final void finishSave(String rutaFolderDownloads) {
        // Runs on a worker thread; export shows no progress dialog, only the completion toast.
        MapDbTools.exportBackup(rutaFolderDownloads, "");
        aplicacion.showToastResourceOnMain(R.string.done, Toast.LENGTH_LONG, 1);
    }

    public final void rebuildMapDb() {
        // Runs on the worker pool; the UI is updated only after the offline maps have finished
        // loading.
        aplicacion.logger.getOfflineMaps().load(true, true, null);
        if (!destroyed && !isFinishing())
            runOnUiThread(this::onMapDbRebuilt);
    }

    public final void onMapDbRebuilt() {
        dismissProgressDialog();
        MapSelectorFragment fragmento = (MapSelectorFragment) getVisibleFragment();
        if (fragmento != null) fragmento.refreshList();
    }

    public final void launchFolderPicker(int REQUEST_CODE) {
        // When the storage directory lies inside the app's private files directory, no picker is
        // shown and the fixed backup folder under storage is used directly; otherwise a
        // directories-only chooser opens at the storage root.
        if (aplicacion.getStorageDir().startsWith(aplicacion.getFilesDir().getAbsolutePath())) {
            if (REQUEST_CODE == REQUEST_EXPORT_PICK)
                exportMapsAsync(aplicacion.getStorageDir() + AppConstants.BACKUP_DIR);
            else
                importMapDbFromPath(aplicacion.getStorageDir() + AppConstants.BACKUP_DIR);
        } else {
            Intent fileChooser = new Intent(this, MiFileChooserActivity.class);
            fileChooser.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
            // The cast selects the Parcelable overload of putExtra.
            fileChooser.putExtra("rootpath", (Parcelable) new LocalFile(
                    Aplicacion.instance.getStorageDir())); //Inicio del explorador (opcional) Initial directory to display at program's startup (optional)
            if (REQUEST_CODE == REQUEST_EXPORT_PICK)
                saveMapsLauncher.launch(fileChooser);
            else
                restoreMapsLauncher.launch(fileChooser);
        }
    }

    /**
     * The intent carries no target component; it only packs the download type, the URL and the
     * styles folder as extras for DownloadWorker.startFromIntent.
     */
    public final void downloadTheme(String extraString, boolean tema) {
        Intent intent = new Intent();
        intent.putExtra("tipo", DownloadWorker.DownloadType.TEMA.code);
        intent.putExtra("url", extraString);
        intent.putExtra("folder", aplicacion.settings.stylesDir);
        DownloadWorker.startFromIntent(intent);
    }

    /**
     * FileChooser result.
     */
    public final void onFolderChosen(ActivityResult result, boolean restore) {
        // A cancelled result, missing data or an empty "results" list does nothing; otherwise the
        // first chosen entry is used as the folder path.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            List<?> resultList = (List<?>) result.getData().getSerializableExtra("results");
            if (resultList != null && !resultList.isEmpty()) {
                String path = ((LocalFile) resultList.get(0)).getAbsolutePath();
                if (restore) {
                    importMapDbFromPath(path);
                } else {
                    exportMapsAsync(path);
                }
            }
        }
    }

    /**
     * Maps the restore launcher to onFolderChosen with restore set to true.
     */
    public final void onImportResult(ActivityResult result) {
        onFolderChosen(result, true);
    }

    /**
     * Maps the save launcher to onFolderChosen with restore set to false.
     */
    public final void onSaveResult(ActivityResult result) {
        onFolderChosen(result, false);
    }

    /**
     * IMPORT MAP DATABASE
     */
    public final void importMapDbFromPath(String rutaDBFile_uncompressed) {
        // The dialog opens on the UI thread before the work is queued, and onMapsLoaded dismisses
        // it.
        displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        aplicacion.getWorkerPool().execute(() -> {
            importMapDb(rutaDBFile_uncompressed);
        });
    }

    /**
     * EXPORT MAPS/SAVE
     */
    public final void exportMapsAsync(String rutaFolderDownloads) {
        aplicacion.getWorkerPool().execute(() -> {
            finishSave(rutaFolderDownloads);
        });
    }

    public final void restoreMaps() {
        launchFolderPicker(REQUEST_IMPORT_PICK);
    }

    /**
     * The result itself is ignored; all map lists are refreshed whenever the download screen
     * returns.
     */
    public final void onRefreshResult(ActivityResult result) {
        refreshFragments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the map database is rebuilt whenever the logger reports it
        // isn't loaded, including on first start.
        if (!aplicacion.logger.isLoaded()) rebuildMapDbAsync();
    }


    /*
     * IMPORTAR MAPAS DESDE MAPLOADER
     */
    public final void onRestoreComplete() {
        // Guards against finishing work that arrives after the activity is gone.
        if (!destroyed && !isFinishing()) {
            dismissProgressDialog();
            refreshFragments();
            // Selects the first tab when one exists.
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) tab.select();
        }
    }

    /**
     * Called from the loader's completion callback; installs the loader as dispatcher, reloads,
     * and posts the UI update to the main thread.
     */
    public final void restoreFrom(MapLoader2 loader) {
        Aplicacion.instance.setDispatcher(loader);
        Aplicacion.instance.logger.reload(1);
        runOnUiThread(this::onRestoreComplete);
    }

    public final void onPurchaseResult(ActivityResult result) {
        // Builds that are not store builds ignore the purchase result; store builds show a
        // progress dialog and start a MapLoader2 that calls restoreFrom when it completes.
        if (!(BuildFlags.storeBuild)) return;
        displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        MapLoader2 loader = new MapLoader2();
        loader.startLoading(this, () -> restoreFrom(loader));
    }

    /**
     * Linear search of the fragment manager's list for the first fragment whose "tag" equals
     * selectedTab; returns null when none matches, such as before the page is created.
     */
    public final Fragment getVisibleFragment() {
        List<Fragment> fragmentos = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentos) {
            if (fragment != null && fragment.getArguments() != null &&
                    fragment.getArguments().getInt("tag", -1) == selectedTab) {
                return fragment;
            }
        }
        return null;
    }

    public class MapPagerAdapter extends FragmentStateAdapter {

        /**
         * Fixed when the adapter is constructed; it follows the same 1/2/5 rule as the tab arrays.
         */
        public int itemCount;

        public MapPagerAdapter() {
            super(ActivityMapSelector3.this);
            itemCount = isOfflineOnly(ActivityMapSelector3.this) ? 1 :
                    (aplicacion.settings.basicMode ? 2 : 5);
        }

        @Override
        public Fragment createFragment(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("tag", position);
            Fragment retval;

            // In offline-only mode the single page 0 is built as case 1, the offline list, while
            // its "tag" stays 0 so it still matches selectedTab.
            int trueposition = isOfflineOnly(ActivityMapSelector3.this) ? 1 : position;

            switch (trueposition) {
                case 0:
                    retval = new OnlineMapDeleteFragment();
                    break;
                case 1:
                    retval = new MapDbSettingsFragment();
                    break; //la lista de mapas (offline)
                case 2:
                    retval = new CompositeMapsFragment();
                    break;
                case 3:
                    retval = new WmsListFragment();
                    break;
                case 4:
                    retval = new WmtsFragment();
                    break;
                default:
                    // Reached only if the page count and the switch cases disagree.
                    throw new IllegalStateException("Unexpected value: " + trueposition);
            }
            // The "tag" argument is how getVisibleFragment finds this page again.
            retval.setArguments(bundle);
            return retval;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }
    }
}
