/*
 * Reads the stored preferences into the shared Aplicacion.instance.settings object, turning raw
 * keys into folders, unit factors, theme resources, sensor flags and display values. loadAll runs
 * the section loaders in a fixed order: units first, because loadTtsSettings later divides by
 * distanceFactor and altitudeFactor, then the folders. Folder paths go through
 * readDirWithSeparator and resolveDir, which may replace a path that lies outside the app's
 * storage and write the new one back. setDerivedDirs then copies the primary folders into their
 * alias fields, so it must run after them. Several loaders also rewrite old or out-of-range stored
 * values, so later loads see the corrected form.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;

/**
 * Holds no state of its own: every loader reads and writes Aplicacion.instance.settings, so
 * calling one loader alone refreshes only its section and leaves the other fields as they were.
 */
public class SettingsLoader {

    /**
     * Keeps a stored folder when storage migration is not needed, or when the folder lies under
     * one of the app's external files directories. Otherwise it replaces the folder with the
     * storage dir plus defaultSubdir and saves that under key. The check is a prefix test: with a
     * directory "/storage/A/files", the folder "/storage/A/files/maps" is kept and "/sdcard/maps"
     * is replaced.
     */
    public final String resolveDir(SharedPreferences prefs, String key, String currentDir, String defaultSubdir) {
        if (Aplicacion.instance.isStorageMigrationNeeded()) {
            String[] safDirs = SafFileHelper.getExternalFilesDirPaths(Aplicacion.instance);
            boolean ok = false;
            for (String safDir : safDirs) {
                // One matching directory is enough, so the loop stops at the first match.
                if (currentDir.startsWith(safDir)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                currentDir = Aplicacion.instance.getStorageDir() + defaultSubdir;
                // Saved without a trailing separator; readDirWithSeparator adds one only to the
                // value it returns.
                prefs.edit().putString(key, currentDir).apply();
            }
        }
        return currentDir;
    }

    /**
     * Reads a folder key, which defaults to the storage dir plus defaultSubdir, and passes it
     * through resolveDir. It then ends the path with the separator so callers can append file
     * names directly: an accepted "/data/x/tracks" comes back as "/data/x/tracks/".
     */
    public final String readDirWithSeparator(SharedPreferences prefs, String key, String defaultSubdir) {
        String dir = prefs.getString(key, Aplicacion.instance.getStorageDir() + defaultSubdir);
        dir = resolveDir(prefs, key, dir, defaultSubdir);
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;
        return dir;
    }

    /**
     * Resets a folder key to the storage dir plus subdir, with the separator added to both the
     * stored value and the returned one. Nothing stored is read here; saveDirs uses this for every
     * folder.
     */
    public final String saveDefaultDir(SharedPreferences prefs, String key, String subdir) {
        String dir = Aplicacion.instance.getStorageDir() + subdir;
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;
        prefs.edit().putString(key, dir).apply();
        return dir;
    }

    /**
     * Order matters: loadUnitSettings sets the distance and altitude factors that loadTtsSettings
     * divides by, so loading TTS earlier would use the previous factors. Each loader writes
     * straight into the shared settings, so an exception part-way leaves the earlier sections
     * already updated.
     */
    public void loadAll(SharedPreferences prefs) {
        loadUnitSettings(prefs);
        loadDirs(prefs);
        loadDashboardSettings(prefs);
        loadMapSettings(prefs);
        loadSensorSettings(prefs);
        loadTrackSettings(prefs);
        SessionSettings.load(Aplicacion.instance.getSession(), prefs);
        loadTtsSettings(prefs);
    }

    /**
     * Loads every configurable folder through readDirWithSeparator and handles the optional second
     * maps folder on its own. It then rebuilds the alias folders from the loaded values.
     */
    public void loadDirs(SharedPreferences prefs) {
        Aplicacion app = Aplicacion.instance;
        app.settings.routesDir = readDirWithSeparator(prefs, "dir_routes", AppConstants.ROUTES_DIR);
        app.settings.overlaysDir = readDirWithSeparator(prefs, "dir_over", AppConstants.OVERLAY_DIR);
        app.settings.demDir = readDirWithSeparator(prefs, "dir_dem", AppConstants.DEM_DIR);
        app.settings.stylesDir = readDirWithSeparator(prefs, "dir_styles", AppConstants.STYLES_DIR);
        app.settings.mapsDir = readDirWithSeparator(prefs, "dir_calibration", AppConstants.CALIBRATION_DIR);
        // The second maps folder has no default: null means none is set. Unlike the other folders,
        // it gets no trailing separator here.
        app.settings.mapsDir2 = prefs.getString("dir_calibration2", null);
        if (app.settings.mapsDir2 != null) {
            // A stored second folder outside the app directories is replaced by the primary
            // storage dir plus the maps subfolder, the same place mapsDir defaults to.
            app.settings.mapsDir2 = resolveDir(prefs, "dir_calibration2", app.settings.mapsDir2, AppConstants.CALIBRATION_DIR);
        } else if (Aplicacion.instance.isStorageMigrationNeeded()) {
            String[] safDirs = SafFileHelper.getExternalFilesDirPaths(Aplicacion.instance);
            if (safDirs.length > 1) {
                app.settings.mapsDir2 = safDirs[1] + AppConstants.CALIBRATION_DIR;
                File d = new File(app.settings.mapsDir2);
                if (!d.exists()) d.mkdirs();
                prefs.edit().putString("dir_calibration2", app.settings.mapsDir2).apply();
            }
        }
        app.settings.photosDir = readDirWithSeparator(prefs, "dir_fotos", AppConstants.PHOTOS_DIR);
        app.settings.cursorDir = readDirWithSeparator(prefs, "dir_cursor", AppConstants.CURSOR_DIR);
        app.settings.customWptsDir = readDirWithSeparator(prefs, "dir_customwpts", AppConstants.CUSTOM_WPTS_DIR);
        app.settings.cachesDir = readDirWithSeparator(prefs, "dir_caches", AppConstants.CACHES_DIR);
        app.settings.routingDir = readDirWithSeparator(prefs, "dir_r_pa", AppConstants.RASTER_PA_DIR);
        app.settings.poiMapPath = prefs.getString("poi_map", null);
        app.settings.poiSearch = prefs.getBoolean("poi_sear", true);
        // Must come last, because setDerivedDirs copies the folders just loaded.
        setDerivedDirs(app);
    }

    /**
     * The folders that have no setting of their own, under the storage dir, and those that other
     * classes read under a second name.
     */
    public static void setDerivedDirs(Aplicacion app) {
        // Fields that copy another field share its exact string, trailing separator included.
        // Fields built from root plus a constant end however that constant does, and only rootPath
        // gets a separator added here. Calling this before the primary folders are set would copy
        // stale or null values.
        String root = app.getStorageDir();
        AppSettings s = app.settings;
        s.appDir = root + AppConstants.APP_DIR;
        s.dataDir = s.appDir;
        s.baseDir = s.appDir;
        s.tracksDir = root + AppConstants.TRACKS_DIR;
        s.gpxDir = root + AppConstants.gpxDir;
        s.gpxDirO = s.overlaysDir;
        s.exportDir = s.tracksDir;
        s.reportsDir = s.tracksDir;
        s.offlineDir = root + AppConstants.offlineMapsDir;
        s.tvStylesDir = root + AppConstants.vtmDir;
        s.mapStylesDir = s.stylesDir;
        s.hgtDir = s.demDir;
        s.photoDir = s.photosDir;
        s.mediaDir = s.photosDir;
        s.geocacheIndexDir = s.cachesDir;
        // Both of these are null when no second maps folder is set, which is always the case right
        // after saveDirs.
        s.secondaryMapsDir = s.mapsDir2;
        s.extraMapsDir = s.mapsDir2;
        s.setMapsDir = s.mapsDir;
        s.routeProfilesDir = root + AppConstants.routeProfilesFolder;
        s.routeFolder = s.routingDir;
        s.profileDir = root + AppConstants.AVATAR_DIR;
        s.iconsDir = s.customWptsDir;
        s.legendsDir = s.stylesDir;
        s.thumbsDir = root + AppConstants.cacheDir;
        s.logDir = s.tracksDir;
        // Unlike the other folders, the temp dir comes from a File, as its absolute path.
        s.tempDir = app.getTempDir().getAbsolutePath();
        s.rootPath = root + File.separator;
    }

    /**
     * Resets every configurable folder to its default under the current storage dir and saves each
     * one, then rebuilds the aliases from the new values.
     */
    public void saveDirs(SharedPreferences prefs) {
        Aplicacion app = Aplicacion.instance;
        app.settings.routesDir = saveDefaultDir(prefs, "dir_routes", AppConstants.ROUTES_DIR);
        app.settings.overlaysDir = saveDefaultDir(prefs, "dir_over", AppConstants.OVERLAY_DIR);
        app.settings.demDir = saveDefaultDir(prefs, "dir_dem", AppConstants.DEM_DIR);
        app.settings.stylesDir = saveDefaultDir(prefs, "dir_styles", AppConstants.STYLES_DIR);
        app.settings.mapsDir = saveDefaultDir(prefs, "dir_calibration", AppConstants.CALIBRATION_DIR);
        // Only the in-memory second maps folder is cleared; the dir_calibration2 entry stays in
        // the preferences, so the next loadDirs reads it again.
        app.settings.mapsDir2 = null;
        app.settings.photosDir = saveDefaultDir(prefs, "dir_fotos", AppConstants.PHOTOS_DIR);
        app.settings.cursorDir = saveDefaultDir(prefs, "dir_cursor", AppConstants.CURSOR_DIR);
        app.settings.customWptsDir = saveDefaultDir(prefs, "dir_customwpts", AppConstants.CUSTOM_WPTS_DIR);
        app.settings.cachesDir = saveDefaultDir(prefs, "dir_caches", AppConstants.CACHES_DIR);
        app.settings.routingDir = saveDefaultDir(prefs, "dir_r_pa", AppConstants.RASTER_PA_DIR);
        setDerivedDirs(app);
        prefs.edit().apply();
    }

    /**
     * The saved datum is applied to MapSource before initMapLayer. A custom grid, if one is
     * stored, is applied after that, replacing the default config and the provider.
     */
    public final void loadMapSettings(SharedPreferences prefs) {
        Aplicacion app = Aplicacion.instance;
        // The User-Agent the map requests send (tiles, WMS/WMTS capabilities): the app's id, as
        // its geocoder sends.
        app.settings.userAgent = app.getPackageName();

        // Datum and map layers
        Datum savedDatum = DatumRegistry.findDatum(
                prefs.getString("datum_nombre", DatumRegistry.wgs84.name),
                prefs.getString("datum_region", DatumRegistry.wgs84.description));
        // An unknown name and region pair falls back to WGS84.
        if (savedDatum == null) savedDatum = DatumRegistry.wgs84;
        MapSource.applyCurrentConfig(savedDatum);
        MapSource.initMapLayer();

        // Map margins and relief
        app.settings.mapYMargin = PreferenceUtils.getInt(prefs, "map_ymargin", 0);
        app.settings.mapXMargin = PreferenceUtils.getInt(prefs, "map_xmargin", 0);
        app.settings.reliefMapRes = PreferenceUtils.getInt(prefs, "relief_map_res", 4);
        app.settings.reliefMapMf = prefs.getBoolean("relief_map_mf", false);
        app.settings.reliefMapMf2 = prefs.getBoolean("relief_map_mf2", false);
        app.settings.shadowsOn = prefs.getBoolean("hill_shadows", false);
        app.settings.slopesOver = prefs.getBoolean("slopes_over", false);
        app.settings.reliefOver = prefs.getBoolean("relief_over", false);
        app.settings.aspectOverlay = prefs.getBoolean("aspect_over", false);

        // Map keys and features
        app.settings.mf1t = prefs.getBoolean("mf_1t", false);
        app.settings.contoursEnabled = prefs.getBoolean("mf_contours", false);
        app.settings.mbKey = prefs.getString("mb_key", null);
        app.settings.vsShTool = prefs.getBoolean("vs_sh_tool", true);
        app.settings.vtmVwr = prefs.getBoolean("vtm_vwr", false);
        app.settings.vtmMfg = prefs.getBoolean("vtm_mfg", true);
        app.settings.vtmVwrBu = prefs.getBoolean("vtm_vwr_bu", true);
        app.settings.skipMapCheck = prefs.getBoolean("skip_mapcheck", false);

        // Max relief altitude
        app.settings.maxReliefAltitude = PreferenceUtils.getInt(prefs, "max_relief_altitude", 4000);
        // Zero or negative stored altitudes count as unset: both 0 and -100 become 4000.
        if (app.settings.maxReliefAltitude <= 0) app.settings.maxReliefAltitude = 4000;

        // Mapsforge text/icon scaling
        app.settings.mapsforgeTextScale = PreferenceUtils.getFloat(prefs, "maps_mapsforge_text", 1.0f);
        app.settings.mapsforgeIconScale = PreferenceUtils.getFloat(prefs, "maps_mapsforge_icon", 1.0f);
        app.settings.mpsScale = PreferenceUtils.getFloat(prefs, "mps_sc2", 1.0f);

        // MapsForge locale
        app.settings.mfLocale = prefs.getString("mf_locale", "--");
        // The stored "--" default is turned into "*" before anything reads mfLocale.
        if ("--".equals(app.settings.mfLocale))
            app.settings.mfLocale = "*";

        // Error reporting and UTM
        app.settings.reportErrors = prefs.getBoolean("reportar_errores", true);
        app.settings.forceUtm = PreferenceUtils.getInt(prefs, "force_utm", 0);
        app.settings.mapWifi = prefs.getBoolean("map_wifi", true);
        app.settings.transBar = prefs.getBoolean("trans_bar", false);
        app.settings.sTrans = prefs.getBoolean("s_trans", false);
        app.settings.nTrns = prefs.getBoolean("n_trns", false);

        // Custom grid (cust_grid)
        String custGrid = prefs.getString("cust_grid", null);
        // A missing or empty grid string leaves the datum and provider set above unchanged.
        if (custGrid != null && !custGrid.isEmpty()) {
            Object[] parsed = ProjectionRegistry.parseProjectionString(custGrid);
            // The datum comes at index 0 and the projection at index 1. Both must be present, or
            // neither is applied.
            if (parsed[0] != null && parsed[1] != null) {
                MapSource.setDefaultConfig((Datum) parsed[0]);
                MapSource.setProvider((MapProjection) parsed[1]);
            }
        }

        // DEM zoom range
        app.settings.minDemZ = PreferenceUtils.getInt(prefs, "min_dem_z", 9);
        app.settings.maxDemZ = PreferenceUtils.getInt(prefs, "max_dem_z", 16);
        // A maximum below the minimum is raised to match it and saved back as a string, the same
        // form this class writes app_theme and units_coord in. For example, min 12 with max 10
        // gives max 12 and stores "12".
        if (app.settings.maxDemZ < app.settings.minDemZ) {
            app.settings.maxDemZ = app.settings.minDemZ;
            prefs.edit().putString("max_dem_z", String.valueOf(app.settings.minDemZ)).apply();
        }

        // Misc map features
        app.settings.andGeopdf = prefs.getBoolean("and_geopdf", false);
        app.settings.keepMapInMemory = prefs.getBoolean("k_m_i_p", true);
        app.settings.mapsLimitZ = prefs.getBoolean("maps_limit_z", false);
        // with the NASA (SRTM) DEM on, the map's DEM download fetches the cells around the point
        app.settings.demEnabled = app.settings.nasaDem = prefs.getBoolean("nasa_dem", false);
        app.settings.colNgt = prefs.getBoolean("col_ngt", false);
    }

    /**
     * Bluetooth devices are stored as address strings and count as enabled only when
     * readMacAddress accepts them. Further down, sensorsEnabled parses as (sensorsAvailable ||
     * auto_sens) ? (any BLE or ANT sensor enabled) : false.
     */
    public final void loadSensorSettings(SharedPreferences prefs) {
        Aplicacion app = Aplicacion.instance;

        // External devices (Bluetooth)
        app.settings.btDeviceAddress = readMacAddress(prefs, "externalGps");
        // readMacAddress returns "" for any value that is not 17 characters long, so "enabled"
        // here means an address of that length is stored.
        app.settings.externalGpsEnabled = !app.settings.btDeviceAddress.isEmpty();
        app.settings.externalAis = readMacAddress(prefs, "externalAis");
        app.settings.externalAisEnabled = !app.settings.externalAis.isEmpty();

        // NMEA source
        String nmeaSource = prefs.getString("nmea_source", "IP");
        app.settings.nmeaIp = "IP".equals(nmeaSource);
        // The three sources are exclusive and match exact strings only, so any other stored string
        // clears all three. Bluetooth NMEA also needs an AIS device address to be set.
        app.settings.nmeaBt = "BT".equals(nmeaSource) && app.settings.externalAisEnabled;
        app.settings.nmeaUsb = "USB".equals(nmeaSource);
        app.settings.aisIp = prefs.getString("ais_ip", "ais1.shipraiser.net:6492");
        app.settings.noIntGps = prefs.getBoolean("no_int_gps", false);
        app.settings.gpsFix = prefs.getBoolean("gps_fix", false);
        // The sky view's satellites come from the NMEA parser, which GpsTracker.setCallback starts only when this is on.
        app.settings.useNmea = prefs.getBoolean("gps_nmea", true);
        app.settings.foSss = prefs.getBoolean("f_o_sss", false);
        app.settings.manDcli = PreferenceUtils.getFloat(prefs, "man_dcli", 0f);

        // BLE sensors (heart rate, cadence, etc.)
        if (Aplicacion.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            app.settings.heartMonitorLe = readMacAddress(prefs, "heartMonitorLE");
            app.settings.heartMonitorLeEnabled = !app.settings.heartMonitorLe.isEmpty();
            app.settings.cscLe = readMacAddress(prefs, "cscLE");
            app.settings.cscLe2 = readMacAddress(prefs, "cscLE2");
            // The cscLE and cscLE2 entries mirror each other: if only one is set, both get that
            // address. If both are empty, both stay empty; if both are set, each keeps its own.
            if (app.settings.cscLe2.isEmpty())
                app.settings.cscLe2 = app.settings.cscLe;
            else if (app.settings.cscLe.isEmpty())
                app.settings.cscLe = app.settings.cscLe2;
            app.settings.cscLeEnabled = !app.settings.cscLe.isEmpty();
            app.settings.cycleLe = readMacAddress(prefs, "cycleLE");
            app.settings.cycleLeEnabled = !app.settings.cycleLe.isEmpty();
            app.settings.barteLe = readMacAddress(prefs, "barteLE");
            app.settings.barteLeEnabled = !app.settings.barteLe.isEmpty();
            app.settings.tempeLe = readMacAddress(prefs, "tempeLE");
            app.settings.tempeLeEnabled = !app.settings.tempeLe.isEmpty();
            app.settings.tpms1Le = readMacAddress(prefs, "tpms1LE");
            app.settings.tpmsEnabled = !app.settings.tpms1Le.isEmpty();
            app.settings.tpms2Le = readMacAddress(prefs, "tpms2LE");
            // tpmsEnabled accumulates across the four entries, so any one non-empty address turns
            // it on.
            app.settings.tpmsEnabled = app.settings.tpmsEnabled || !app.settings.tpms2Le.isEmpty();
            app.settings.tpms3Le = readMacAddress(prefs, "tpms3LE");
            app.settings.tpmsEnabled = app.settings.tpmsEnabled || !app.settings.tpms3Le.isEmpty();
            app.settings.tpms4Le = readMacAddress(prefs, "tpms4LE");
            app.settings.tpmsEnabled = app.settings.tpmsEnabled || !app.settings.tpms4Le.isEmpty();
        }

        // ANT+ and misc sensors
        app.settings.wearBpm = prefs.getBoolean("wear_bpm", false);
        app.settings.autoAnt = prefs.getBoolean("auto_ant", false);
        app.settings.varioOn = prefs.getBoolean("vario_on", false);
        app.settings.aprsOn = prefs.getBoolean("aprs_on", false);
        app.settings.aisOn = prefs.getBoolean("ais_on", false);
        app.settings.gpsExtRetry = prefs.getBoolean("gps_extretry", false);
        // Chained assignment gives all three flags the same stored value; the next line does the
        // same.
        app.settings.okMapEnabled = app.settings.okmapEnabled = app.settings.okmapOn = prefs.getBoolean("okmap_on", false);
        app.settings.gpsGateEnabled = app.settings.gpsgateEnabled = app.settings.gpsgateOn = prefs.getBoolean("gpsgate_on", false);

        // External services enabled flags
        app.settings.gpsiesEnabled = !prefs.getString("gpsies_pin", "").isEmpty();
        app.settings.mmtEnabled = app.settings.mapMyTracksEnabled = !prefs.getString("mapmytracks_user", "").isEmpty();

        // ANT+ device IDs
        app.settings.antHrmId = PreferenceUtils.getInt(prefs, "ant_hrmid", 0);
        app.settings.antSdmId = PreferenceUtils.getInt(prefs, "ant_sdmid", 0);
        app.settings.antBikId = PreferenceUtils.getInt(prefs, "ant_bikid", 0);
        app.settings.antBik3Id = PreferenceUtils.getInt(prefs, "ant_bik3id", 0);
        app.settings.antBik2Id = PreferenceUtils.getInt(prefs, "ant_bik2id", 0);
        app.settings.antTempId = PreferenceUtils.getInt(prefs, "ant_tempid", 0);
        app.settings.antBikPowerId = PreferenceUtils.getInt(prefs, "ant_bikpowerid", 0);
        // Any non-zero ANT id switches ANT on. Ids 0,0,5,0,0,0,0 sum to 5, so antAnyEnabled is
        // true; all zeros give false.
        app.settings.antAnyEnabled = (app.settings.antHrmId + app.settings.antSdmId + app.settings.antBikId + app.settings.antBik3Id + app.settings.antBik2Id + app.settings.antTempId + app.settings.antBikPowerId) != 0;
        app.settings.antReady = app.settings.antAnyEnabled;

        // Location services
        app.settings.gpsBarometer = prefs.getBoolean("gps_barometer", false);
        app.settings.useWaypointsV2 = prefs.getBoolean("wpt_lar", false);
        // Play Services must be available. Without them the stored choice is ignored, and the
        // fused provider and job service stay off.
        app.settings.fuseGps = app.isPlayServicesAvailable() && prefs.getBoolean("fuse_gps", false);
        app.settings.useFusedProvider = app.settings.useJobService = app.settings.fuseGps;
        app.settings.isHuawei = "huawei".equalsIgnoreCase(Build.MANUFACTURER);

        // Sensors enabled (composite check)
        app.settings.sensorsEnabled = app.settings.sensorsAvailable || prefs.getBoolean("auto_sens", false) ?
                (app.settings.heartMonitorLeEnabled || app.settings.cscLeEnabled || app.settings.cycleLeEnabled || app.settings.antAnyEnabled) : false;
        app.settings.vPhn = prefs.getBoolean("v_phn", true);

        // Barometer
        app.settings.wBarOn = prefs.getBoolean("w_bar_on", false);
        app.settings.externalBarometer = app.settings.wBarOn;
        // True when w_bar_on is set or BarometerManager reports a barometer sensor, whichever
        // holds.
        app.settings.barometerEnabled = app.settings.wBarOn || BarometerManager.hasBarometer();
        // The phone's (or the watch's) barometer, not a Bluetooth one, feeds the barometer subscribers.
        app.settings.barometerFromSensor = app.settings.barometerRate = app.settings.barometerEnabled;

        app.settings.thAl = prefs.getBoolean("th_al", true);
        app.settings.ngtLevel = PreferenceUtils.getFloat(prefs, "nght_lev", 15.0f);
        app.settings.autoNightMode = prefs.getBoolean("at_ng_mod", false);
        app.settings.nightMode = prefs.getBoolean("night_mode", false);
    }

    /**
     * Stops any speech in progress before reloading, then reads the ringtones and spoken-alert
     * options.
     */
    public final void loadTtsSettings(SharedPreferences prefs) {
        Aplicacion app = Aplicacion.instance;

        // Text-to-speech
        TtsManager.getInstance().stop();

        // Ringtones
        app.settings.appRingtone = prefs.getString("app_ringtone", null);
        app.settings.appRingtoneHrm = prefs.getString("app_ringtone_hrm", null);
        app.settings.appRingtoneFar = prefs.getString("app_ringtone_far", null);
        app.settings.appRingtoneWpt = prefs.getString("app_ringtone_wpt", null);
        app.settings.appRingtoneGeo = prefs.getString("app_ringtone_geo", null);
        app.settings.appRingtoneExcl = prefs.getString("app_ringtone_excl", null);

        // TTS settings
        app.settings.ttsEnabled = prefs.getBoolean("enable_tts", false);
        app.settings.zoneAlertEnabled = prefs.getBoolean("hm_zone", false);
        app.settings.enableTtsWpts = prefs.getBoolean("enable_tts_wpts", true);
        app.settings.enableTtsLejosRuta = prefs.getBoolean("enable_tts_lejos_ruta", true);
        app.settings.enableTtsWptsName = prefs.getBoolean("enable_tts_wpts_name", true);
        app.settings.enableTtsWptsDesc = prefs.getBoolean("enable_tts_wpts_desc", false);
        app.settings.appSoundWpt = prefs.getBoolean("app_sonido_wpt", true);
        // The step is tts_dist divided by distanceFactor, so loadUnitSettings must have run first.
        // tts_dist 1 with km (factor 1e-3) gives 1000, with m gives 1, and with mi
        // (0.000621371192) gives 1609 after truncation. A stored 0 yields 0, which becomes
        // Integer.MAX_VALUE.
        app.settings.distanceMarkStep = (int) (PreferenceUtils.getInt(prefs, "tts_dist", 1) / app.settings.distanceFactor);
        if (app.settings.distanceMarkStep == 0) app.settings.distanceMarkStep = Integer.MAX_VALUE;
        // The altitude default is Integer.MAX_VALUE. With feet, dividing by 3.2808399 shrinks it
        // to about 654.55 million; a result of 0 is again replaced by Integer.MAX_VALUE.
        app.settings.altitudeMarkStep = (int) (PreferenceUtils.getInt(prefs, "tts_alt1", Integer.MAX_VALUE) / app.settings.altitudeFactor);
        if (app.settings.altitudeMarkStep == 0) app.settings.altitudeMarkStep = Integer.MAX_VALUE;
        app.settings.volumeMax = prefs.getBoolean("volume_max", true);
        app.settings.appVibrate = prefs.getBoolean("app_vibrate", true);
    }

    public final void loadTrackSettings(SharedPreferences prefs) {
        Aplicacion app = Aplicacion.instance;

        // Auto-backup and multi-track
        app.settings.backupMaxAgeDays = PreferenceUtils.getInt(prefs, "app_autobk", 7);
        app.settings.multiTime = PreferenceUtils.getLong(prefs, "multi_time", 60000L);
        // Values under 15000 are raised to it, so a stored 5000 becomes 15000; the default is
        // 60000.
        if (app.settings.multiTime < 15000) app.settings.multiTime = 15000;
        app.settings.showTrackStart = prefs.getBoolean("track_pidedatos", false);
        String trackTypeName = prefs.getString("track_def_track_type", TrackTypes.getNameById(0));
        // The track type is stored by name and mapped back to an id. The default is the name of
        // type id 0.
        app.settings.defaultTrackType = TrackTypes.getIdByName(trackTypeName);

        // KML/KMZ settings
        app.settings.altitudeClampToGround = app.settings.kmlClampToGround = prefs.getBoolean("kml_clamptoground", false);
        app.settings.kmlExportTracks = app.settings.kmzTrack = prefs.getBoolean("kmz_track", true);
        app.settings.kmlExportPaths = app.settings.kmzPath = prefs.getBoolean("kmz_path", true);
        app.settings.kmzCompress = prefs.getBoolean("kmz_compress", false);
        app.settings.kmzMaxDim = PreferenceUtils.getInt(prefs, "kmz_max_dim", 1024);
        app.settings.appendDate = prefs.getBoolean("append_date", true);

        // Auto-export and integration
        app.settings.autoExport = prefs.getString("auto_export", "");
        app.settings.autoIntegration = prefs.getString("auto_integration", "");

        // Migrate old app_autogpx/app_autokml to auto_export
        boolean autoGpx = prefs.getBoolean("app_autogpx", false);
        boolean autoKml = prefs.getBoolean("app_autokml", false);
        // One-time move of the old GPX and KML booleans into the auto_export list. Both flags are
        // cleared afterwards so this does not run again, and contains() stops an existing entry
        // from being added twice. For example, "TCX" with app_autogpx set becomes "TCX, GPX", and
        // an empty list with both flags becomes "GPX , KML".
        if (autoGpx || autoKml) {
            String export = "";
            if (autoGpx && !app.settings.autoExport.contains("GPX"))
                export += app.settings.autoExport.isEmpty() ? "GPX " : ", GPX";
            if (autoKml && !app.settings.autoExport.contains("KML"))
                export += export.isEmpty() && app.settings.autoExport.isEmpty() ? "KML " : ", KML";
            app.settings.autoExport = app.settings.autoExport + export;
            // Each of the three writes uses its own editor and is applied on its own.
            prefs.edit().putString("auto_export", app.settings.autoExport).apply();
            prefs.edit().putBoolean("app_autogpx", false).apply();
            prefs.edit().putBoolean("app_autokml", false).apply();
        }

        app.settings.zmWp = PreferenceUtils.getInt(prefs, "z_m_wp", 0);
        app.settings.zmWpn = PreferenceUtils.getInt(prefs, "z_m_wpn", 0);
        app.settings.useTotals = prefs.getBoolean("dashboard_totales", true);
        app.settings.disableTrackMaps = !prefs.getBoolean("sh_m_m", true);
        app.settings.shTbns = prefs.getBoolean("sh_tbns", false);
        app.settings.tkAlal = PreferenceUtils.getInt(prefs, "tk_alal", 0);
        app.settings.doDrvWf = prefs.getBoolean("do_drv_wf", true);

        // Waypoint naming pattern
        app.settings.wpNPat1 = prefs.getBoolean("wp_n_pat1", false);
        // When the pattern switch is off, wpNPat is not read here and keeps its previous value.
        if (app.settings.wpNPat1)
            app.settings.wpNPat = prefs.getString("wp_n_pat", "{id}");

        // Photos and misc
        app.settings.loPic = prefs.getBoolean("lo_pic", true);
        app.settings.addExifE = prefs.getBoolean("add_exif_e", false);
        app.settings.addExifF = prefs.getBoolean("add_exif_f", false);
        app.settings.highGps = prefs.getBoolean("high_gps", false);
        app.settings.trackSenNoMov = PreferenceUtils.getDouble(prefs, "track_sen_nomov", 1.0) * 0.15000000596046448;
        app.settings.fullSyncSica = prefs.getBoolean("full_sync_sica", false);
        app.settings.smoothAltitude = prefs.getBoolean("smot_alt", false);
        app.settings.smotAltVal = PreferenceUtils.getInt(prefs, "smot_alt_val", 8);
        app.settings.ocCam = prefs.getBoolean("oc_cam", false);
        // Forced off whenever partnerHidden is set, whatever the stored choice.
        app.settings.showPartner = !Aplicacion.instance.settings.partnerHidden && prefs.getBoolean("show_partner", true);
        app.settings.matchOsmIc = prefs.getBoolean("match_osm_ic", true);
        app.settings.omBrouterPf = prefs.getBoolean("om_brouter_pf", true);
        // Read with getFloat directly, so this key has to be stored as a float. Non-positive
        // values fall back to 25.
        app.settings.maxSlope = prefs.getFloat("mx_sp_gr_val", 25f);
        if (app.settings.maxSlope <= 0) app.settings.maxSlope = 25;
        app.settings.mxSpGrEx = prefs.getBoolean("mx_sp_gr_ex", false);
        app.settings.skpDirs = prefs.getBoolean("skp_dirs", false);
        app.settings.slpSky = prefs.getBoolean("slp_sky", false);
        // Read with getInt directly, so this key has to be stored as an int, unlike the keys read
        // through PreferenceUtils.
        app.settings.defaultWaypointType = prefs.getInt("def_wp_typ", 1);
        app.settings.reShcRut = prefs.getBoolean("re_shc_rut", false);
        app.settings.gpxAddDc = prefs.getBoolean("gpx_add_dc", true);
        // The stored flag is inverted: exp_climber true gives notExpClimber false.
        app.settings.notExpClimber = !prefs.getBoolean("exp_climber", false);
    }

    /**
     * Reads the display settings. Widths and sizes are scaled by settings.density, and the theme
     * and colour fields are derived from app_theme and, for theme 3, the system night mode.
     */
    public final void loadDashboardSettings(SharedPreferences prefs) {
        Aplicacion app = Aplicacion.instance;
        Resources res = app.getResources();

        // LED and dashboard
        app.settings.appLed = prefs.getBoolean("app_led", false);
        app.settings.dashboardUpper = prefs.getBoolean("dashboard_upper", false);
        // Each slot must hold a DashboardField constant name, because Enum.valueOf throws
        // IllegalArgumentException for any other string. "NULO" is the value used for an unset
        // slot.
        app.settings.dashboardUpperSlots[0] = InfoPanel.DashboardField.valueOf(
                prefs.getString("dashboard_upper_leftN", "NULO"));
        app.settings.dashboardUpperSlots[1] = InfoPanel.DashboardField.valueOf(
                prefs.getString("dashboard_upper_centerN", "NULO"));
        app.settings.dashboardUpperSlots[2] = InfoPanel.DashboardField.valueOf(
                prefs.getString("dashboard_upper_rightN", "NULO"));

        // Colors and rendering
        app.settings.appPrezoom = PreferenceUtils.getInt(prefs, "app_prezoom", 0);
        app.settings.colorTrkAct = prefs.getInt("color_trk_act_", Color.RED);
        app.settings.colorTrkAct2 = prefs.getInt("color_trk_act2_", Color.GREEN);
        app.settings.colorLetter = prefs.getInt("color_letter_", Color.BLACK);
        app.settings.unsetColor = -1;
        // Stored widths are multiplied by density: grueso_path 4 at density 2 gives 8.
        app.settings.pathWidth = PreferenceUtils.getFloat(prefs, "grueso_path", 4) * app.settings.density;
        // The letter size is halved after scaling, so 16 at density 2 gives 16.
        app.settings.dashboardLetterSize = PreferenceUtils.getFloat(prefs, "dashboard_letersize", 16) * app.settings.density / 2;
        app.settings.appWptPin = prefs.getBoolean("app_wpt_pin", false);

        // Old track colors
        app.settings.colorTrkOld = prefs.getInt("color_trk_old_", Color.BLUE);
        app.settings.altRtCol = prefs.getBoolean("alt_rt_col", false);
        // The tint lists are built from the colours as read here and are rebuilt only on the next
        // load.
        app.settings.colorTrkOldTint = ColorStateList.valueOf(app.settings.colorTrkOld);
        app.settings.colorTrkOld2 = prefs.getInt("color_trk_old2_", 0xFFFFF811);
        app.settings.colorTrkOld2Tint = ColorStateList.valueOf(app.settings.colorTrkOld2);

        // Route and line widths
        app.settings.routeWidth = PreferenceUtils.getFloat(prefs, "grueso_route", 4) * app.settings.density;
        app.settings.routeWidth2 = PreferenceUtils.getFloat(prefs, "grueso_route2", 4) * app.settings.density;
        app.settings.circsWidth = PreferenceUtils.getFloat(prefs, "grueso_circs", 2) * app.settings.density;
        // The same track colours and width under the names the track drawing reads: the track being
        // recorded, and new segments of loaded tracks and overlays.
        app.settings.trackColor = app.settings.colorTrkAct;
        app.settings.defaultTrackColor = app.settings.colorTrkOld;
        app.settings.trackWidth = app.settings.defaultTrackWidth = app.settings.trackLineWidth = app.settings.pathWidth;
        ButtonBarHelper.loadButtonPrefs(prefs);
        app.settings.appVibra = prefs.getBoolean("app_vibra", true);
        app.settings.appNoStatusBar = prefs.getBoolean("app_nostatusbar", false);
        app.settings.keepScreenOn = prefs.getBoolean("app_alw_lock", false);

        // Wake screen
        int wakeScreen = PreferenceUtils.getInt(prefs, "app_wake_screen", 10);
        // The level of the screen wake lock: a stored 1 gives 6 (dim), every other value,
        // including the default 10, gives 10 (bright).
        app.settings.wakeLockLevel = wakeScreen == 1 ? 6 : 10;

        // Lock screen
        app.settings.shWLc = prefs.getBoolean("sh_w_lc", true);
        app.settings.shWLca = prefs.getBoolean("sh_w_lca", false);
        // The unlock option counts only when sh_w_lc is on.
        app.settings.appUnlockDisplay = app.settings.shWLc && prefs.getBoolean("app_unlock_display", false);
        app.settings.appWptName = prefs.getBoolean("app_wpt_name", false);

        // Theme
        int appTheme = PreferenceUtils.getInt(prefs, "app_theme", 3);
        // A stored theme 0 is rewritten as "1" and used as 1, so themeId is never set to 0.
        if (appTheme == 0) {
            prefs.edit().putString("app_theme", "1").apply();
            appTheme = 1;
        }
        app.settings.themeId = appTheme;
        int autoTheme = -1;
        // Theme 3 follows the system night mode: night off picks 2 (light) and night on picks 1
        // (dark). If the night bits are undefined, autoTheme stays -1 and the switch below sees 3.
        // No case matches it, so the theme fields keep their previous values, and dashMode and
        // bgColor stay 0.
        if (appTheme == 3) {
            switch (res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    autoTheme = 2;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    autoTheme = 1;
                    break;
            }
        }
        // Only an automatic light choice sets this; picking theme 2 directly leaves it false.
        app.settings.dayThemeActive = autoTheme == 2;
        int dashMode = 0;
        int bgColor = 0;
        // Cases 0 and 1 give the dark resources and case 2 the light ones. No other number matches
        // a case.
        switch (autoTheme == -1 ? appTheme : autoTheme) {
            case 0:
            case 1:
                app.settings.dialogTheme = R.style.MyThemeDialogCustomD;
                app.settings.activityTheme = R.style.AppThemeR;
                app.settings.theme = R.style.ThemeAndroidDevelopers;
                bgColor = res.getColor(R.color.base_l);
                app.settings.lightTheme = false;
                break;
            case 2:
                app.settings.dialogTheme = R.style.MyThemeDialogCustomL;
                app.settings.activityTheme = R.style.AppThemeL;
                app.settings.theme = R.style.ThemeAndroidDevelopersLight;
                app.settings.lightTheme = true;
                dashMode = 1;
                bgColor = res.getColor(R.color.base_d);
                break;
        }
        // lightTheme may still hold its value from an earlier load when no theme case matched
        // above.
        app.settings.toolbarTheme = app.settings.lightTheme ? R.style.ToolbarThemeL : R.style.ToolbarThemeD;
        app.settings.textColorDark = res.getColor(R.color.base_t_d);
        app.settings.textColorLight = res.getColor(R.color.base_t_l);
        boolean isLightTheme = app.settings.lightTheme;
        // Primary text uses the dark colour on a light theme and the light colour on a dark theme;
        // secondary text uses the opposite.
        app.settings.textColor = app.settings.primaryTextColor = isLightTheme ? app.settings.textColorDark : app.settings.textColorLight;
        app.settings.secondaryTextColor = isLightTheme ? app.settings.textColorLight : app.settings.textColorDark;
        app.settings.primaryDarkColor = isLightTheme ? res.getColor(R.color.color_primary_dark) : res.getColor(R.color.color_accent);
        app.settings.accentColor = isLightTheme ? res.getColor(R.color.color_accent) : res.getColor(R.color.color_primary_dark);
        app.settings.backgroundColor = prefs.getInt("grap_bg2", 0xEEFFFFFF);
        // Only the default background is swapped for its dark counterpart on a dark theme; a
        // colour the user picked is kept.
        if (app.settings.backgroundColor == 0xEEFFFFFF && !isLightTheme)
            app.settings.backgroundColor = 0xEE000000;
        app.settings.basePrimaryTextColor = app.settings.primaryTextColor;
        app.settings.baseSecondaryTextColor = app.settings.secondaryTextColor;
        app.settings.textColorDarkList = ColorStateList.valueOf(app.settings.textColorDark);
        app.settings.textColorLightList = ColorStateList.valueOf(app.settings.textColorLight);
        // With app_theme_dash on, the dashboard follows the theme: mode 0 for dark, 1 for light.
        // Otherwise it uses mode 2 with the custom colour, and its alpha is forced opaque, so the
        // default 0xe7e2e2 becomes 0xFFE7E2E2.
        if (prefs.getBoolean("app_theme_dash", true)) {
            app.settings.dashboardBgMode = dashMode;
            app.settings.dashboardBgColor = bgColor;
        } else {
            app.settings.dashboardBgMode = 2;
            app.settings.dashboardBgColor = PreferenceUtils.getInt(prefs, "dashboard_colordash4", 0xe7e2e2) | 0xFF000000;
        }
        app.settings.custDash = prefs.getInt("cust_dash", app.settings.textColorDark);
        app.settings.custDashBt = prefs.getBoolean("cust_dash_bt", true);
        app.settings.custDashAct = prefs.getBoolean("cust_dash_act", false);

        // Map rendering limits
        app.settings.maxPunt = PreferenceUtils.getInt(prefs, "maxpunt_pint", 4000);
        // A stored 500 becomes 1000; the default is 4000.
        if (app.settings.maxPunt < 1000) app.settings.maxPunt = 1000;
        app.settings.showTrackEnd = prefs.getBoolean("show_track_d", true);
        app.settings.sGraph = prefs.getBoolean("s_graph", true);
        app.settings.sGraphN = prefs.getBoolean("s_graph_n", true);
        app.settings.txtMult = PreferenceUtils.getFloat(prefs, "txt_mult", 1.0f);

        // KMZ scaling and dashboard
        app.settings.scaleKmz = prefs.getBoolean("scale_kmz", true);
        // The stored scale is multiplied by density, so the default 40 at density 2 gives 80.
        app.settings.scaleKmzVal = app.settings.density * PreferenceUtils.getFloat(prefs, "scale_kmz_val2", 40.0f);
        app.settings.dashboardHide = prefs.getBoolean("dashboard_hide", false);
        app.settings.dhNav = prefs.getBoolean("dh_nav", true);
        app.settings.appImmers = prefs.getBoolean("app_immers", false);
        // The notch option counts only in immersive mode.
        app.settings.m_notch1 = app.settings.appImmers && prefs.getBoolean("m_notch1", false);

        // Waypoints display
        app.settings.clusterWaypoints = prefs.getBoolean("wp_clus", true);
        app.settings.circleCenter = prefs.getBoolean("circle_center", false);
        app.settings.drawCircles = prefs.getBoolean("drawcircles", false);
        app.settings.showWaypointCircle = prefs.getBoolean("circle_wpt", false);
    }

    /**
     * Reads the unit names, fixes two old spellings, and derives the conversion factors and labels
     * that other loaders and formatters use. It runs first in loadAll.
     */
    public void loadUnitSettings(SharedPreferences prefs) {
        Aplicacion app = Aplicacion.instance;

        // Unit names
        app.settings.altitudeUnits = prefs.getString("units_alt", "m");
        app.settings.unitsSpeed = prefs.getString("units_speed", "km/h");
        app.settings.unitsDist = prefs.getString("units_dist", "km");
        app.settings.verticalSpeedUnit = prefs.getString("units_v_speed", "m/s");
        app.settings.barometerUnits = prefs.getString("barometer_units", "mbar");
        // The old spellings "mb" and "kpa" are rewritten as "mbar" and "kPa" and saved, so the
        // checks below only compare against the current names.
        if (app.settings.barometerUnits.equals("mb")) {
            app.settings.barometerUnits = "mbar";
            prefs.edit().putString("barometer_units", app.settings.barometerUnits).apply();
        }
        app.settings.tireUnits = prefs.getString("tire_units", "kPa");
        if (app.settings.tireUnits.equals("kpa")) {
            app.settings.tireUnits = "kPa";
            prefs.edit().putString("tire_units", app.settings.tireUnits).apply();
        }
        app.settings.temperatureUnit = prefs.getString("temp_units", "\u00b0C");
        app.settings.angleUnit = prefs.getString("bearing_units", "\u00b0");
        app.settings.slopeUnit = prefs.getString("slope_units", "\u00b0");
        app.settings.pressAlarm0 = prefs.getFloat("press_alarm0", 0);
        // Only the "°°" angle unit gets a different factor; every other unit uses 1.
        if (app.settings.angleUnit.equals("\u00b0\u00b0"))
            app.settings.angleFactor = 17.777777778;
        else
            app.settings.angleFactor = 1.0;
        // "%" gives slope mode 1, "°°" gives 2, and anything else, including the "°" default,
        // gives 0.
        switch (app.settings.slopeUnit) {
            case "%": app.settings.slopeMode = 1; break;
            case "\u00b0\u00b0": app.settings.slopeMode = 2; break;
            default: app.settings.slopeMode = 0; break;
        }
        // Every unit other than "mbar" gets the 0.750061683 factor, not only one specific name.
        if (!app.settings.barometerUnits.equals("mbar"))
            app.settings.pressureFactor = 0.750061683;
        else
            app.settings.pressureFactor = 1;

        // Altitude
        if (app.settings.altitudeUnits.equals("m")) {
            // Any altitude unit other than "m" is handled as feet.
            app.settings.altitudeFactor = 1;
            app.settings.altitudeUnit = app.getString(R.string.u_m);
        } else {
            app.settings.altitudeFactor = 3.2808399;
            app.settings.altitudeUnit = app.getString(R.string.u_ft);
        }
        // The factors scale a value in metres per second: 2 m/s shows as 2 × 196.850394 ≈ 393.7
        // ft/min. Unknown names, including the "m/s" default, use 1.
        switch (app.settings.verticalSpeedUnit) {
            case "ft/min": app.settings.verticalSpeedFactor = 196.850394; break;
            case "ft/s": app.settings.verticalSpeedFactor = 3.2808399; break;
            case "m/min": app.settings.verticalSpeedFactor = 60; break;
            default: app.settings.verticalSpeedFactor = 1; break;
        }
        // Any tire unit other than kPa or psi gets 1e-5.
        switch (app.settings.tireUnits) {
            case "kPa": app.settings.tireFactor = 1e-3; break;
            case "psi": app.settings.tireFactor = 0.000145038; break;
            default: app.settings.tireFactor = 1e-5; break;
        }
        app.settings.heightUnit = prefs.getString("units_altura_persona", "cm");
        // Any height unit other than "cm" gets 39.3700787.
        if ("cm".equals(app.settings.heightUnit))
            app.settings.heightFactor = 100;
        else
            app.settings.heightFactor = 39.3700787;

        // Speed and pace
        double factor1, factor2;
        boolean type = false;
        // factor1 turns m/s into the speed unit, and factor2 divided by m/s gives the pace. At 5
        // m/s in km/h that is 5 × 3.6 = 18 km/h, and 16.6666666 / 5 ≈ 3.33 min/km. The pace cases
        // set type to true and keep the matching speed unit in speedUnitName. The default case
        // covers "min/mi" and any unknown name.
        switch (app.settings.unitsSpeed) {
            case "km/h":
                type = false;
                factor1 = 3.6;
                factor2 = 16.6666666;
                app.settings.paceUnit = "min/km";
                app.settings.speedUnitName = app.settings.unitsSpeed;
                app.settings.speedUnit = app.getString(R.string.u_km_h);
                app.settings.speedSecondLabel = app.getString(R.string.u_km_s);
                break;
            case "mph":
                type = false;
                factor1 = 2.236936291;
                factor2 = 26.82240001;
                app.settings.paceUnit = "min/mi";
                app.settings.speedUnitName = app.settings.unitsSpeed;
                app.settings.speedUnit = app.getString(R.string.u_mi_h);
                app.settings.speedSecondLabel = app.getString(R.string.u_mi_s);
                break;
            case "kn":
                type = false;
                factor1 = 1.943844492;
                factor2 = 30.8666667;
                app.settings.paceUnit = "min/km";
                app.settings.speedUnitName = app.settings.unitsSpeed;
                app.settings.speedUnit = app.getString(R.string.u_knots);
                app.settings.speedSecondLabel = app.getString(R.string.u_km_s);
                break;
            case "min/km":
                type = true;
                factor1 = 3.6;
                factor2 = 16.6666666;
                app.settings.paceUnit = app.settings.unitsSpeed;
                app.settings.speedUnitName = "km/h";
                app.settings.speedUnit = app.getString(R.string.u_km_h);
                app.settings.speedSecondLabel = app.getString(R.string.u_km_s);
                break;
            default:
                type = true;
                factor1 = 2.236936291;
                factor2 = 26.82240001;
                app.settings.paceUnit = app.settings.unitsSpeed;
                app.settings.speedUnitName = "mph";
                app.settings.speedUnit = app.getString(R.string.u_mi_h);
                app.settings.speedSecondLabel = app.getString(R.string.u_mi_s);
                break;
        }
        app.settings.paceFormatter = new PaceFormatter();
        app.settings.speedConverter = new ScaleConverter();
        // In pace mode both formatter fields point to the pace formatter, otherwise to the speed
        // converter. Both objects are created anew on every load.
        app.settings.altSpeedFormatter = app.settings.activeFormatter = type ? app.settings.paceFormatter : app.settings.speedConverter;
        app.settings.altSpeedUnit = type ? app.settings.paceUnit : app.settings.speedUnit;
        app.settings.paceFormatter.setValue(factor2);
        app.settings.speedConverter.setFactor(app.settings.speedFactor = factor1);

        // Distance
        switch (app.settings.unitsDist) {
            // Each case sets a short and a long distance unit; "m", "ft" and "yd" pair with km or
            // mi for long distances. An unknown unitsDist matches no case and leaves all four
            // fields as they were.
            case "m":
                app.settings.distanceUnit = app.getString(R.string.u_m);
                app.settings.distanceFactor = 1;
                app.settings.longDistanceFactor = 1e-3;
                app.settings.longDistanceUnit = "km";
                break;
            case "km":
                app.settings.distanceFactor = 1e-3;
                app.settings.distanceUnit = app.getString(R.string.u_km);
                app.settings.longDistanceFactor = 1e-3;
                app.settings.longDistanceUnit = app.settings.unitsDist;
                break;
            case "mi":
                app.settings.distanceUnit = app.getString(R.string.u_mi);
                app.settings.distanceFactor = 0.000621371192;
                app.settings.longDistanceFactor = 0.000621371192;
                app.settings.longDistanceUnit = app.settings.unitsDist;
                break;
            case "ft":
                app.settings.distanceUnit = app.getString(R.string.u_ft);
                app.settings.distanceFactor = 3.2808399;
                app.settings.longDistanceFactor = 0.000621371192;
                app.settings.longDistanceUnit = "mi";
                break;
            case "NM":
                app.settings.distanceUnit = app.getString(R.string.u_nm);
                app.settings.distanceFactor = 0.000539956803;
                app.settings.longDistanceFactor = 0.000539956803;
                app.settings.longDistanceUnit = app.settings.unitsDist;
                break;
            case "yd":
                app.settings.distanceUnit = app.getString(R.string.u_yd);
                app.settings.distanceFactor = 1.093613298;
                app.settings.longDistanceFactor = 0.000621371192;
                app.settings.longDistanceUnit = "mi";
                break;
        }

        // Coordinate format
        int coordFormat = PreferenceUtils.getInt(prefs, "units_coord", 0);
        // Moves the old single coordinate preference. Values 1 and 2 become coordFormat with
        // coordFormatNew 0. Values of 3 and above take coordFormat from units_coord2 and set
        // coordFormatNew to the value minus 2, so 4 gives 2. Both results go to the new keys and
        // units_coord is reset to "0", so the move happens once.
        if (coordFormat > 0) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("units_coord", "0");
            // units_coord2 is read with getInt directly, so it has to be stored as an int.
            app.settings.coordFormat = coordFormat < 3 ? coordFormat : prefs.getInt("units_coord2", 0);
            app.settings.coordFormatNew = coordFormat < 3 ? 0 : coordFormat - 2;
            ed.putString("units_coord_new", String.valueOf(app.settings.coordFormatNew));
            ed.putString("units_coord_geo", String.valueOf(app.settings.coordFormat));
            ed.apply();
        } else {
            app.settings.coordFormatNew = PreferenceUtils.getInt(prefs, "units_coord_new", 0);
            app.settings.coordFormat = PreferenceUtils.getInt(prefs, "units_coord_geo", 0);
        }

        // Average speed
        app.settings.useAvgSpeed = prefs.getBoolean("app_use_avgspeed", false);
        app.settings.avgSpeed = PreferenceUtils.getInt(prefs, "app_avgspeed", 0);
        // app_avgspeed is stored in the chosen display unit and converted back to m/s: 18 km/h /
        // 3.6 = 5, and in pace mode 4 min/km gives 16.6666666 / 4 ≈ 4.17. A pace of 0 stays 0
        // instead of being divided by.
        if (type) {
            if (app.settings.avgSpeed != 0.0)
                app.settings.avgSpeed = factor2 / app.settings.avgSpeed;
        } else {
            app.settings.avgSpeed /= factor1;
        }

        app.settings.uniPlus = PreferenceUtils.getInt(prefs, "uni_plus", 10);
    }

    // Accepts only values of MAC address length
    public final String readMacAddress(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, "");
        // A colon-separated address such as "00:11:22:33:44:55" has 17 characters. Any other
        // length, including the "" default, yields "", which the callers treat as no device.
        if (value.length() != 17) value = "";
        return value;
    }
}
