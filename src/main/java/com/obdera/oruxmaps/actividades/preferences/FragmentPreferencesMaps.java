/*
 * Builds the map settings screen from one of two XML resources and wires each preference to a
 * handler. Some handlers open other activities or dialogs, some clear image or tile caches on the
 * worker pool, and many only raise one of four boolean flags. The flags are read later:
 * mapListChanged turns a back press into a map database reload behind a progress dialog, while
 * garminChanged, mfChanged and resetCache are acted on in onPause. The POI file picker is started
 * with request code 666, and onActivityResult writes the chosen path back into the poi_map
 * preference and the app settings.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDatumManager;
import com.obdera.oruxmaps.actividades.ActivityIntentsManager;
import com.obdera.oruxmaps.actividades.ActivityMapsforgeDown;
import com.obdera.oruxmaps.actividades.MiFileChooserActivity;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.misviews.preferences.DoubleEditTextPreferenceX;
import com.obdera.oruxmaps.misviews.preferences.MyEditTextPreferenceX;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.AlertDialogWrapper;
import unnamed.BuildFlags;
import unnamed.CacheCleanDialogs;
import unnamed.CompositeElevationProvider;
import unnamed.ContourDialogs;
import unnamed.DatumRegistry;
import unnamed.DemLegendDialog;
import unnamed.HtmlFormat;
import unnamed.ImageDiskCache;
import unnamed.MapInfoDialog;
import unnamed.MapSource;
import unnamed.PreferenceUtils;
import unnamed.ProfileChangedEvent;
import unnamed.ProfileUtils;
import unnamed.Providers;
import unnamed.SafFileHelper;
import unnamed.AndroidSchedulers;
import unnamed.TileCache;

/**
 * Implements the back-press hook so the host activity can ask whether leaving the screen must
 * first wait for a map database reload.
 */
public class FragmentPreferencesMaps extends FragmentPreferencesAbstract implements ActivityPreferencesXML2.BackPressInterceptor {

    /**
     * Dirty flags set by the change listeners in goPreferences. mapListChanged is cleared when a
     * reload finishes, and garminChanged and mfChanged are cleared in onPause before their cache
     * work is queued. resetCache is set when cache_max is lowered.
     */
    private boolean mapListChanged, mfChanged, garminChanged, resetCache;
    /**
     * Shared click listener for poi_map. onDisplayPreferenceDialog compares against this exact
     * instance to suppress the normal edit-text dialog, so the object installed on the preference
     * must be this same field.
     */
    private final Preference.OnPreferenceClickListener fileListener;

    /**
     * The listener is built here but only calls getActivity when clicked, so it is safe to create
     * before the fragment is attached.
     */
    public FragmentPreferencesMaps() {
        fileListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent ii = new Intent(getActivity(), MiFileChooserActivity.class);
                // The chooser shows files only, and the case-insensitive regex keeps only names
                // ending in .poi.
                ii.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.FilesOnly);
                ii.putExtra("regex_filename_filter", "(?si).*\\.(poi)$");
                // Browsing starts in the configured maps directory. If building a LocalFile for it
                // throws, the app storage directory is used instead.
                try {
                    ii.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.settings.mapsDir));
                } catch (Exception e) {
                    ii.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.getStorageDir()));
                }
                // 666 is the request code that onActivityResult matches to take the chosen file.
                startActivityForResult(ii, 666);
                return true;
            }
        };
    }


    /**
     * Lets the user pick one WMS map that supports feature info, or none. When no such map exists,
     * it shows a toast and returns without opening a dialog.
     */
    private void c_selectWMSFeatureInfo() {
        final List featureable = Aplicacion.instance.logger.wmsMaps.getFeatureInfoMaps();
        if (featureable.isEmpty()) {
            Aplicacion.instance.showToastResourceOnMain(R.string.no_wms, Toast.LENGTH_SHORT, 2);
            return;
        }
        final int mapNumber = featureable.size();
        // Slot 0 holds the disable entry, so dialog item i maps to list element i-1. With two
        // maps, tapping item 2 selects featureable.get(1), and tapping item 0 clears the
        // selection.
        final String[] maps = new String[mapNumber + 1];
        maps[0] = getString(R.string.disable_this);
        for (int i = 0; i < mapNumber; i++) {
            maps[i + 1] = ((MapSource) featureable.get(i)).getCode();
        }
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getContext());
        String string = getString(R.string.qa_map_wms);
        builder.setTitle(string).setItems(maps, (dialogInterface, i) -> {
            if (i > 0)
                Aplicacion.instance.logger.wmsMaps.setSelected((MapInfoDialog) featureable.get(i - 1));
            else
                Aplicacion.instance.logger.wmsMaps.setSelected(null);
            // The summary reads the selection back from wmsMaps rather than using the tapped item.
            // When the selection is disabled, a null code is passed to HtmlFormat.
            MapSource mapInfo = Aplicacion.instance.logger.wmsMaps.getSelected();
            Preference wmsPref = findPreference("sel_wms");
            if (wmsPref != null) {
                wmsPref.setSummary(Html.fromHtml(getString(R.string.qa_map_wms_i) + HtmlFormat.format(mapInfo != null ? mapInfo.getCode() : null, true)));
            }
        }).setNegativeButton(R.string.cancel, null).create().styleAndShow();
    }

    /**
     * Runs once, after the XML is inflated. Every lookup is null-checked, so a handler is attached
     * only when its key exists in the resource that was loaded.
     */
    private void goPreferences() {
        Preference wmsPref = findPreference("sel_wms");
        if (wmsPref != null) {
            MapSource mapInfo = Aplicacion.instance.logger.wmsMaps.getSelected();
            // Without a selected map, the summary keeps the text from the XML.
            if (mapInfo != null) {
                wmsPref.setSummary(Html.fromHtml(getString(R.string.qa_map_wms_i) + HtmlFormat.format(mapInfo.getCode(), true)));
            }
            wmsPref.setOnPreferenceClickListener(preference -> {
                c_selectWMSFeatureInfo();
                return true;
            });
        }

        Preference resetCachePref = findPreference("reset_cache");
        if (resetCachePref != null) {
            resetCachePref.setOnPreferenceClickListener(preference -> {
                showDialogCleanOnlineCache();
                return true;
            });
        }

        Preference custDats = findPreference("cust_dats");
        if (custDats != null) {
            custDats.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), ActivityDatumManager.class));
                return true;
            });
        }

        Preference resClMf = findPreference("res_cl_mf");
        if (resClMf != null) {
            // The summary shows the stored c_l_mfm value from the default prefs. The dialog
            // callback reads it again, so the summary follows whatever the dialog saved.
            final String contourLines = ProfileUtils.getDefaultPrefs().getString("c_l_mfm", null);
            if (contourLines != null)
                resClMf.setSummary(Html.fromHtml(getString(R.string.contour_map) + HtmlFormat.format(contourLines, true)));
            resClMf.setOnPreferenceClickListener(preference -> {
                ContourDialogs.showContourDialog(getContext(), () -> {
                    final String contourLinesChanged = ProfileUtils.getDefaultPrefs().getString("c_l_mfm", null);
                    resClMf.setSummary(Html.fromHtml(getString(R.string.contour_map) + HtmlFormat.format(contourLinesChanged, true)));
                });
                return true;
            });
        }

        Preference shareMaps = findPreference("share_maps");
        if (shareMaps != null) {
            shareMaps.setOnPreferenceClickListener(preference -> {
                Intent int2 = new Intent(getContext(), ActivityIntentsManager.class);
                startActivity(int2);
                return true;
            });
        }

        Preference rangSh = findPreference("rang_sh");
        if (rangSh != null) {
            // A rang_sh change reinitialises the elevation provider and drops the SHADOW entries
            // from the image disk cache. Returning true lets the new value be stored.
            rangSh.setOnPreferenceChangeListener((preference, newValue) -> {
                CompositeElevationProvider.getDefault().reinitialize();
                ImageDiskCache.getShared().clearCache("SHADOW");
                return true;
            });
        }

        Preference resetImgCache = findPreference("reset_img_cache");
        if (resetImgCache != null) {
            resetImgCache.setOnPreferenceClickListener(preference -> {
                // The toast appears first, then the full image cache clear (null category) runs on
                // the worker pool, so the click returns at once.
                Aplicacion.instance.showToastResourceOnMain(R.string.deleting_cache, Toast.LENGTH_LONG, 4);
                Aplicacion.instance.getWorkerPool().submit(() -> ImageDiskCache.getShared().clearCache(null));
                return true;
            });
        }

        Preference aspLeg = findPreference("asp_leg");
        if (aspLeg != null) {
            aspLeg.setOnPreferenceClickListener(preference -> {
                DemLegendDialog.show(getContext());
                return true;
            });
        }

        Preference slpSky = findPreference("slp_sky");
        if (slpSky != null) {
            slpSky.setOnPreferenceChangeListener((preference, newValue) -> {
                ImageDiskCache.getShared().clearCache("SLOPE");
                return true;
            });
        }

        // Compares the stored text with the new value as integers. Lowering the limit, for example
        // from 500 to 200, sets resetCache, and an equal or higher value leaves it alone. A
        // non-numeric value on either side lands in the catch, shows an error toast and returns
        // false, which rejects the change.
        final DoubleEditTextPreferenceX cacheMax = (DoubleEditTextPreferenceX) findPreference("cache_max");
        if (cacheMax != null) {
            cacheMax.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    final int lastSize = Integer.parseInt(cacheMax.getText());
                    if (Integer.parseInt(newValue.toString()) < lastSize) {
                        resetCache = true;
                    }
                    return true;
                } catch (Exception e) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
                }
                return false;
            });
        }

        final Preference featuredMb = findPreference("featured_mb");
        // featured_mb is enabled only when BuildFlags.f is set. Otherwise its enabled state comes
        // from the XML.
        if (featuredMb != null) {
            if (BuildFlags.f)
                featuredMb.setEnabled(true);
        }

        Preference kmzCache = findPreference("reset_kmz_cache");
        if (kmzCache != null) {
            kmzCache.setOnPreferenceClickListener(preference -> {
                Aplicacion.instance.showToastResourceOnMain(R.string.deleting_cache, Toast.LENGTH_LONG, 4);
                // The .cachekml directory under the app cache dir is deleted recursively and
                // recreated if the delete removed it. The helper's in-memory cache is evicted
                // either way, even when the directory did not exist.
                Runnable r = () -> {
                    File cacheKmlDir = new File(Aplicacion.instance.getCacheDir(), ".cachekml/");
                    if (cacheKmlDir.exists()) {
                        SafFileHelper.deleteRecursive(Aplicacion.instance, cacheKmlDir, true);
                        if (!cacheKmlDir.exists())
                            cacheKmlDir.mkdirs();
                    }
                    Aplicacion.instance.getHelper().cache.evictAll();
                };
                Aplicacion.instance.getWorkerPool().submit(r);
                return true;
            });
        }

        final Preference customDatums = findPreference("customDatums");
        if (customDatums != null) {
            // The reset handler for customDatums is attached only when BuildFlags.b is false.
            if (!BuildFlags.b) {
                customDatums.setOnPreferenceClickListener(preference -> {
                    DatumRegistry.clearPrefsAndReload();
                    Aplicacion.instance.showToastResourceOnMain(R.string.datums_reseted, Toast.LENGTH_LONG, 1);
                    return true;
                });
            }
        }

        // reloadMf only marks the rendering settings dirty. Clearing the image cache and posting
        // ProfileChangedEvent waits until onPause, so several changes in one visit cause a single
        // rebuild.
        Preference.OnPreferenceChangeListener reloadMf = (preference, newValue) -> {
            mfChanged = true;
            return true;
        };
        // The new locale is also copied straight into the live settings, so it takes effect before
        // the deferred rebuild.
        Preference.OnPreferenceChangeListener reloadMfLocale = (preference, newValue1) -> {
            mfChanged = true;
            if (newValue1 != null)
                Aplicacion.instance.settings.mapsforgeLocale = newValue1.toString();
            return true;
        };


        Preference mapsforgeText = findPreference("maps_mapsforge_text");
        if (mapsforgeText != null)
            mapsforgeText.setOnPreferenceChangeListener(reloadMf);
        Preference mapsforgeIcon = findPreference("maps_mapsforge_icon");
        if (mapsforgeIcon != null)
            mapsforgeIcon.setOnPreferenceChangeListener(reloadMf);
        Preference mps2 = findPreference("mps_sc2");
        if (mps2 != null)
            mps2.setOnPreferenceChangeListener(reloadMf);
        Preference mfShMagn = findPreference("mf_sh_magn");
        if (mfShMagn != null)
            mfShMagn.setOnPreferenceChangeListener(reloadMf);
        Preference mfLoc = findPreference("mf_locale");
        if (mfLoc != null)
            mfLoc.setOnPreferenceChangeListener(reloadMfLocale);

        // reloadGarmin feeds the same onPause rebuild through garminChanged. The img_ and label
        // keys are wired only when BuildFlags.b is false, whereas complex_al and relief_map_res
        // are wired in every build.
        Preference.OnPreferenceChangeListener reloadGarmin = (preference, newValue) -> {
            garminChanged = true;
            return true;
        };
        if (!BuildFlags.b) {
            Preference imgAntialias = findPreference("img_antialias");
            if (imgAntialias != null)
                imgAntialias.setOnPreferenceChangeListener(reloadGarmin);
            Preference imgPlusone = findPreference("img_plusone");
            if (imgPlusone != null)
                imgPlusone.setOnPreferenceChangeListener(reloadGarmin);
            Preference imgMercator = findPreference("img_mercator");
            if (imgMercator != null)
                imgMercator.setOnPreferenceChangeListener(reloadGarmin);
            Preference poiLabels = findPreference("poi_labels");
            if (poiLabels != null)
                poiLabels.setOnPreferenceChangeListener(reloadGarmin);
            Preference polygonLabels = findPreference("polygon_labels");
            if (polygonLabels != null)
                polygonLabels.setOnPreferenceChangeListener(reloadGarmin);
            Preference lineLabels = findPreference("line_labels");
            if (lineLabels != null)
                lineLabels.setOnPreferenceChangeListener(reloadGarmin);
            Preference imgPointLabels = findPreference("img_pointlab");
            if (imgPointLabels != null)
                imgPointLabels.setOnPreferenceChangeListener(reloadGarmin);
            Preference imgLineLabels = findPreference("img_linelab");
            if (imgLineLabels != null)
                imgLineLabels.setOnPreferenceChangeListener(reloadGarmin);
            Preference imgPolyLabels = findPreference("img_polylab");
            if (imgPolyLabels != null)
                imgPolyLabels.setOnPreferenceChangeListener(reloadGarmin);
            Preference imgTypeSize = findPreference("img_typesize");
            if (imgTypeSize != null)
                imgTypeSize.setOnPreferenceChangeListener(reloadGarmin);
        }
        Preference complexAl = findPreference("complex_al");
        if (complexAl != null)
            complexAl.setOnPreferenceChangeListener(reloadGarmin);
        Preference reliefMapRes = findPreference("relief_map_res");
        if (reliefMapRes != null)
            reliefMapRes.setOnPreferenceChangeListener(reloadGarmin);

        // reloadGoogle marks the map list dirty, which turns the next back press into a database
        // reload.
        Preference.OnPreferenceChangeListener reloadGoogle = (preference, newValue) -> {
            mapListChanged = true;
            return true;
        };
        Preference reliefMap = findPreference("relief_map");
        if (reliefMap != null)
            reliefMap.setOnPreferenceChangeListener(reloadGoogle);
        Preference slopeMap = findPreference("slope_map");
        if (slopeMap != null)
            slopeMap.setOnPreferenceChangeListener(reloadGoogle);
        Preference shadowMap = findPreference("shadow_map");
        if (shadowMap != null)
            shadowMap.setOnPreferenceChangeListener(reloadGoogle);
        Preference appNomap = findPreference("app_nomap");
        if (appNomap != null)
            appNomap.setOnPreferenceChangeListener(reloadGoogle);

        // The new minimum is compared with the stored max_dem_z. When the new minimum is greater
        // (for example 10 with a maximum of 8), max_dem_z is set to 10 both in the profile prefs
        // and in its ListPreference.
        Preference.OnPreferenceChangeListener reloadMapList = (preference, newValue) -> {
            SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
            // A missing max_dem_z counts as 16. A minimum at or below the maximum is stored
            // without touching max_dem_z.
            if (Integer.parseInt(newValue.toString()) > PreferenceUtils.getInt(prefs, "max_dem_z", 16)) {
                ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("max_dem_z", newValue.toString()).apply();
                final ListPreference maxDemZ = (ListPreference) findPreference("max_dem_z");
                maxDemZ.setValue(newValue.toString());
            }
            // This flag is set in both branches, so any change to the minimum leads to a reload on
            // back.
            mapListChanged = true;
            return true;
        };
        Preference minDemZ = findPreference("min_dem_z");
        if (minDemZ != null)
            minDemZ.setOnPreferenceChangeListener(reloadMapList);
        Preference maxDemZ = findPreference("max_dem_z");
        // Changes to the maximum only mark the list dirty and are not checked against min_dem_z.
        if (maxDemZ != null)
            maxDemZ.setOnPreferenceChangeListener(reloadGoogle);


        EditTextPreference poiMap = (EditTextPreference) findPreference("poi_map");
        if (poiMap != null) {
            // Using the shared fileListener makes onDisplayPreferenceDialog skip the text dialog,
            // so a click opens the file chooser instead.
            poiMap.setOnPreferenceClickListener(fileListener);
            // The summary shows only the file name of a non-empty stored path. Otherwise the XML
            // summary stays.
            if (Aplicacion.instance.settings.poiMapPath != null && !Aplicacion.instance.settings.poiMapPath.isEmpty()) {
                final File fich = new File(Aplicacion.instance.settings.poiMapPath);
                ((MyEditTextPreferenceX) poiMap).overwriteSummary(fich.getName());
            }
        }

        Preference poiSear = findPreference("poi_sear");
        // poi_sear is enabled when any of the three flags h, f or a is set.
        if (poiSear != null)
            poiSear.setEnabled(BuildFlags.h || BuildFlags.f || BuildFlags.a);

        Preference complex = findPreference("complex");
        if (complex != null) {
            complex.setOnPreferenceClickListener(preference -> {
                // A click clears the _3d_ entries of the image disk cache on the worker pool.
                Aplicacion.instance.getWorkerPool().submit(() -> ImageDiskCache.getShared().clearCache("_3d_"));
                return true;
            });
        }
        Preference poiDown = findPreference("poi_down");
        if (poiDown != null) {
            poiDown.setOnPreferenceClickListener(preference -> {
                // Opens the download activity, passing a fixed start page under the url extra.
                Intent i = new Intent(getActivity(), ActivityMapsforgeDown.class);
                i.putExtra("url", "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/pois/");
                startActivity(i);
                return true;
            });
        }
        Preference demDown = findPreference("dem_down");
        if (demDown != null) {
            demDown.setOnPreferenceClickListener(preference -> {
                Intent i = new Intent(getActivity(), ActivityMapsforgeDown.class);
                i.putExtra("url", "http://viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm");
                startActivity(i);
                return true;
            });
        }
    }

    /**
     * Shows a progress dialog, then runs logger.reload(2) on the worker pool, then clears
     * mapListChanged and dismisses the dialog on the main thread. A failed reload only shows a
     * toast. The flag is cleared anyway, so the next back press leaves the screen.
     */
    private void restauraBaseDatosMapas() {
        ((MiSherlockFragmentActivity) getActivity()).displayProgressDialog(getString(R.string.proceso_largo), null, false);
        Aplicacion.instance.getWorkerPool().submit(() -> {
            try {
                Aplicacion.instance.logger.reload(2);
            } catch (Exception e) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_mapdbinit, Toast.LENGTH_LONG, 3);
            }
            // The fragment may have been detached while the reload ran, so getActivity can be null
            // here, hence the check before dismissing.
            Aplicacion.instance.runOnMainThread(() -> {
                mapListChanged = false;
                MiSherlockFragmentActivity act = (MiSherlockFragmentActivity) getActivity();
                if (act != null)
                    act.dismissProgressDialog();
            });
        });
    }

    /**
     * Builds the list of cached maps and shows the clean-cache dialog with it. An error and a
     * completion without a value both end with a nothing-to-delete toast.
     */
    private void showDialogCleanOnlineCache() {
        ((MiSherlockFragmentActivity) getActivity()).displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // subscribeOn picks the scheduler that runs createMapsList, and observeOn moves all three
        // callbacks to the main thread, where dialogs can be shown.
        TileCache.getInstance().createMapsList()
                .observeOn(AndroidSchedulers.getMainScheduler())
                .subscribeOn(Providers.getView())
                .subscribe(cacheMaps -> {
                    // The fragment may have lost its activity while the list was built. In that
                    // case no dialog is shown and the progress dialog is not dismissed here.
                    MiSherlockFragmentActivity act = (MiSherlockFragmentActivity) getActivity();
                    if (act != null) {
                        act.dismissProgressDialog();
                        new CacheCleanDialogs().showCleanCacheDialog(act, (LinkedHashMap) cacheMaps, null);
                    }
                }, throwable -> {
                    MiSherlockFragmentActivity act = (MiSherlockFragmentActivity) getActivity();
                    if (act != null) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.nothing_to_delete, Toast.LENGTH_SHORT, 4);
                        act.dismissProgressDialog();
                    }
                }, () -> {
                    MiSherlockFragmentActivity act = (MiSherlockFragmentActivity) getActivity();
                    if (act != null) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.nothing_to_delete, Toast.LENGTH_SHORT, 4);
                        act.dismissProgressDialog();
                    }
                });
    }


    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int ini, int end, final Intent intent) {
        super.onActivityResult(ini, end, intent);
        // A cancelled or failed result is ignored before the request code is even checked.
        if (end != Activity.RESULT_OK)
            return;
        if (ini == 666) { //CARGA POI MANUAL
            // Only the first file in the results is taken. A missing or empty list leaves filePath
            // null, and nothing changes.
            final List<File> r = (List<File>) intent.getSerializableExtra("results");
            String filePath = null;
            if (r != null) {
                for (File file : r) {
                    filePath = file.getAbsolutePath();
                    break;
                }
            }
            if (filePath != null) {
                // The path goes both into the live settings and into the preference text, which
                // persists it. The summary is overwritten with the bare file name, matching what
                // goPreferences shows.
                Aplicacion.instance.settings.poiMapPath = filePath;
                MyEditTextPreferenceX poiMapPref = (MyEditTextPreferenceX) findPreference("poi_map");
                if (poiMapPref != null) {
                    poiMapPref.setText(filePath);
                    poiMapPref.overwriteSummary(new File(filePath).getName());
                }
            }
        }
    }


    @Override
    public boolean onBackPressedShouldIntercept() {
        if (mapListChanged) {
            restauraBaseDatosMapas();
            return true;
        }
        return false;
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The liteUi setting picks the smaller resource. goPreferences must run after this call
        // because it looks up the inflated preferences.
        setPreferencesFromResource(Aplicacion.instance.settings.liteUi ? R.xml.preferences_maps_lite : R.xml.preferences_maps, rootKey);
        goPreferences();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // For poi_map, the file chooser started by the click listener replaces the edit-text
        // dialog. Every other preference gets the default dialog.
        if (preference.getOnPreferenceClickListener() != fileListener)
            super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Rendering changes are applied when leaving. The flags are reset first, then the whole
        // image cache is cleared and ProfileChangedEvent is posted on the worker pool, so
        // listeners redraw with the new settings.
        if (garminChanged || mfChanged) {
            garminChanged = mfChanged = false;
            Aplicacion.instance.getWorkerPool().submit(() -> {
                ImageDiskCache.getShared().clearCache(null);
                Aplicacion.instance.eventBus.post(new ProfileChangedEvent());
            });
        }
        // When the cache limit was lowered, the tile cache is opened and then released in finally
        // on the worker pool. An SQLiteException from open is caught, and release still runs.
        if (resetCache) {
            TileCache tileCache = TileCache.getInstance();
            Aplicacion.instance.getWorkerPool().submit(() -> {
                try {
                    tileCache.open();
                } catch (SQLiteException localSQLiteException) {

                } finally {
                    tileCache.release();
                }
            });
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view must be focusable and hold focus to receive key events. Without these two
        // calls, the key listener below would never see BACK.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            // Applies the same rule as onBackPressedShouldIntercept to back keys delivered to the
            // view. Other keys, and back while the list is unchanged, pass through.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mapListChanged) {
                    restauraBaseDatosMapas();
                    return true;
                }
            }
            return false;
        });
    }
}
