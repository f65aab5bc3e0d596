/*
 * All values are plain public fields, with no accessors and no change notification, so a reader
 * sees whatever was written last. Fields with an initializer hold a usable value from
 * construction. The rest start at Java's defaults (false, 0, null, or char 0) until a loader or a
 * screen sets them. Several names differ only in letter case or word form but are separate fields,
 * and each must be set on its own. The map catalogue reads mapsDir to find the world map, to place
 * the blank map and to export layer tables.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * The app's settings and shared runtime state, one instance at Aplicacion.settings. SettingsLoader,
 * ProfileUtils and Aplicacion fill most fields from the profile's SharedPreferences (the key is
 * noted beside those fields); the rest are runtime flags the services and screens set.
 */
public class AppSettings {
    public String aboutText;
    public int accentColor;
    /**
     * Null until set, unlike paceFormatter and speedConverter, which are created together with the
     * object.
     */
    public Transform activeFormatter;
    public int activeIconColor;
    public int activityTheme;
    public boolean addExifE; // "add_exif_e"
    public boolean addExifF; // "add_exif_f"
    public boolean addShadows;
    public boolean advancedRouteMode;
    public boolean agpsEnabled;
    public boolean aisEnabled;
    public String aisIp; // "ais_ip"
    public boolean aisOn; // "ais_on"
    public boolean aisTracking;
    public String alarmSound;
    public int alertType;
    public boolean alignedMapsPremium;
    public int alternateIconColor;
    public boolean alternativeIcons;
    public boolean alternativeSlopeColors;
    public int altIconColor;
    public boolean altitudeClampToGround;
    public double altitudeFactor;
    public int altitudeMarkStep = 100; // "tts_alt1": metres between ascent/descent marks (a divisor: never 0)
    /**
     * This field is separate from altitudeUnits on the next line; this one stays null until set,
     * while altitudeUnits starts as "m".
     */
    public String altitudeUnit;
    public String altitudeUnits = "m"; // "units_alt"
    public boolean altRtCol; // "alt_rt_col"
    public boolean altSourceActive;
    public boolean altSourceEnabled;
    public Transform altSpeedFormatter;
    public String altSpeedUnit;
    public boolean altWakeLockTag;
    public boolean alwaysRotateCanvas;
    public boolean alwaysShowOverlays;
    public boolean andGeopdf; // "and_geopdf"
    public double angleFactor;
    /**
     * Defaults to the degree sign.
     */
    public String angleUnit = "\u00b0"; // "bearing_units"
    public boolean antAnyEnabled;
    /**
     * Each ant id field from here down to antTempId starts explicitly at 0, which is the same as
     * Java's default.
     */
    public int antBik2Id = 0; // "ant_bik2id"
    public int antBik3Id = 0; // "ant_bik3id"
    public boolean antBikeCadence;
    public boolean antBikeCadSpeed;
    public boolean antBikePower;
    public boolean antBikeSpeed;
    public int antBikId = 0; // "ant_bikid"
    public int antBikPowerId = 0; // "ant_bikpowerid"
    public boolean antEnabled;
    public boolean antHrm;
    public int antHrmId = 0; // "ant_hrmid"
    public boolean antKeepRunning;
    public boolean antReady;
    public boolean antSdm;
    public int antSdmId = 0; // "ant_sdmid"
    public boolean antTemp;
    public int antTempId = 0; // "ant_tempid"
    public String appDir;
    /**
     * Starts true, unlike the Java default for a boolean, until the profile is read.
     */
    public boolean appendDate = true; // "append_date"
    public boolean appImmers; // "app_immers"
    public boolean appLed; // "app_led"
    /**
     * A non-null placeholder, so string comparisons on it do not meet null before loading;
     * mfLocale uses the same default.
     */
    public String appLocale = "--"; // "app_locale"
    public boolean applyCalibration;
    public boolean appNoStatusBar; // "app_nostatusbar"
    public int appPrezoom = 0; // "app_prezoom"
    public String appRingtone; // "app_ringtone"
    public String appRingtoneExcl; // "app_ringtone_excl"
    public String appRingtoneFar; // "app_ringtone_far"
    public String appRingtoneGeo; // "app_ringtone_geo"
    public String appRingtoneHrm; // "app_ringtone_hrm"
    public String appRingtoneWpt; // "app_ringtone_wpt"
    public boolean appRunning;
    public boolean appSoundWpt = true; // "app_sonido_wpt"
    public boolean appUnlockDisplay;
    public String appVersion;
    public int appVersionCode;
    /**
     * appVibra and appVibrate are two fields stored under two keys; both start true and change
     * independently.
     */
    public boolean appVibra = true; // "app_vibra"
    public boolean appVibrate = true; // "app_vibrate"
    public boolean appWptName; // "app_wpt_name"
    public boolean appWptPin; // "app_wpt_pin"
    /**
     * aprsActive, aprsEnabled and aprsOn are three separate flags, and this class keeps no link
     * between them.
     */
    public boolean aprsActive;
    public boolean aprsEnabled;
    public boolean aprsOn; // "aprs_on"
    public boolean arrowEnabled;
    public boolean aspectOverlay; // "aspect_over"
    public boolean autoAnt; // "auto_ant"
    public boolean autoCenterGps;
    /**
     * autoExport and autoIntegration start as empty strings rather than null, so calling isEmpty()
     * on them does not throw before loading.
     */
    public String autoExport = ""; // "auto_export"
    public String autoIntegration = ""; // "auto_integration"
    public boolean autoNightMode; // "at_ng_mod"
    public boolean autoStart;
    public boolean autoStartGps;
    public boolean autoStopHeartLogger;
    public boolean autoStopService;
    /**
     * Set explicitly to 0 until "app_avgspeed" is read; useAvgSpeed, further down, is the flag
     * that goes with it.
     */
    public double avgSpeed = 0; // "app_avgspeed"
    /**
     * As an ARGB colour this is white with alpha 0xEE (238 of 255), so it is slightly see-through.
     */
    public int backgroundColor = 0xEEFFFFFF; // "grap_bg2"
    public int backupMaxAgeDays = 7; // "app_autobk"
    public int barIconColor;
    public boolean barometerEnabled;
    public boolean barometerFromSensor;
    public boolean barometerRate;
    /**
     * Defaults to "mbar" until the profile sets another unit.
     */
    public String barometerUnits = "mbar"; // "barometer_units"
    public boolean barometerWidgetEnabled;
    public boolean baroTempEnabled;
    public boolean baroTempRemote;
    public boolean baroTempTracking;
    public String barteLe;
    public boolean barteLeEnabled;
    public String baseDir;
    public float baseLineWidth;
    public int basePrimaryTextColor;
    public int baseSecondaryTextColor;
    public boolean basicMode;
    public boolean bindOnStart;
    public boolean brouterInstalled;
    public boolean brouterOffline;
    public String btDeviceAddress;
    public boolean btEnabled;
    public boolean btHeartReady;
    public boolean btReconnect;
    public boolean btScanReady;
    public boolean buggiEnabled; // "buggi"
    public int buttonColor;
    public int buttonTextColor;
    public String cachesDir;
    public boolean cachingActive;
    public boolean cadenceSpeedTracking;
    public String chartCaption;
    public boolean chartEnabled;
    public int chartMode;
    public String chartName;
    public String chartUnitLabel;
    public boolean circleCenter; // "circle_center"
    public float circsWidth;
    public boolean cleanMode;
    /**
     * Starts true until "c_l_t_l" is read.
     */
    public boolean cltlEnabled = true; // "c_l_t_l"
    public boolean clusteringEnabled;
    public boolean clusterWaypoints = true; // "wp_clus"
    public int codeLength = 10; // Open Location Code digits (the input dialog's default)
    public boolean colNgt; // "col_ngt"
    /**
     * A colour taken from Android's Color constants, as are the first three track colours below.
     */
    public int colorLetter = Color.BLACK; // "color_letter_"
    public int colorMode;
    public float colorThreshold;
    public boolean colorThresholdEnabled;
    /**
     * colorTrkAct, colorTrkAct2 and colorTrkOld use Color constants; colorTrkOld2 is written as a
     * raw ARGB int with full alpha (0xFF).
     */
    public int colorTrkAct = Color.RED; // "color_trk_act_"
    public int colorTrkAct2 = Color.GREEN; // "color_trk_act2_"
    public int colorTrkOld = Color.BLUE; // "color_trk_old_"
    public int colorTrkOld2 = 0xFFFFF811; // "color_trk_old2_"
    /**
     * Both tint lists are null until something builds them; this class does not derive them from
     * colorTrkOld or colorTrkOld2.
     */
    public ColorStateList colorTrkOld2Tint;
    public ColorStateList colorTrkOldTint;
    public boolean compactMenu;
    public boolean compactMode;
    public boolean compressPhotos;
    public boolean computeTarget;
    public boolean connectionLostAlert;
    public int containsPaddingX;
    public int containsPaddingY;
    public boolean contourEnabled;
    public boolean contourLines;
    public boolean contourLinesOn;
    public boolean contoursEnabled; // "mf_contours"
    /**
     * coordFormat and coordFormatNew come from two different keys, both start at 0 and are
     * independent of each other.
     */
    public int coordFormat = 0; // "units_coord_geo"
    public int coordFormatNew = 0; // "units_coord_new"
    public float cornerRadiusFactor;
    public float cornerScale;
    public float coverScale;
    public boolean cscActive;
    public String cscLe;
    public String cscLe2;
    public boolean cscLeEnabled;
    public String cursorDir;
    public boolean cursorFixed;
    /**
     * custDash, custDashAct and custDashBt are separate values under their own keys; only
     * custDashBt starts true.
     */
    public int custDash; // "cust_dash"
    public boolean custDashAct; // "cust_dash_act"
    public boolean custDashBt = true; // "cust_dash_bt"
    public int customColor;
    public boolean customColorEnabled;
    public int customDashColor;
    public int customIconColor;
    public String customOwner;
    public int customPressColor;
    public boolean customStyle;
    public int customStyleValue;
    public boolean customTheme;
    public boolean customToolbar;
    public String customWptsDir;
    public String cycleLe;
    public boolean cycleLeEnabled;
    public boolean cyclePowerOn;
    public boolean cyclePowerTracking;
    public boolean darkBarIcons;
    public int darkButtonColor;
    public ColorStateList darkColor;
    public boolean darkStatusBar;
    public boolean darkStyleEnabled;
    public boolean darkTheme;
    public boolean darkToolbar;
    public int dashboardBackground;
    public int dashboardBgColor;
    public int dashboardBgMode;
    public int dashboardColor;
    public float dashboardFontSize;
    public boolean dashboardHide; // "dashboard_hide"
    public float dashboardLetterSize;
    public boolean dashboardLocked;
    public boolean dashboardUpper; // "dashboard_upper"
    /**
     * Built with three slots, each null until filled, so a reader gets a non-null array whose
     * entries may still be null.
     */
    public InfoPanel.DashboardField[] dashboardUpperSlots = new InfoPanel.DashboardField[3];
    public int dashColor;
    public float dashScale;
    public float dashWidth;
    public String dataDir;
    public boolean dayThemeActive;
    public boolean debugEvents;
    /**
     * Starts as char 0, which is not a printable separator, until something sets it.
     */
    public char decimalSeparator;
    public int decimation = 250; // points a track path is thinned to when drawn (a divisor: never 0)
    /**
     * Despite its constant-style name this is a mutable instance field, and it is null until set.
     */
    public String DEFAULT_DIR;
    public int defaultColor;
    public int defaultIconColor;
    public String defaultLegendKey;
    public int defaultTrackColor;
    public int defaultTrackType;
    public float defaultTrackWidth;
    public String defaultWaypointText;
    /**
     * Starts at 1 rather than 0 until "def_wp_typ" is read.
     */
    public int defaultWaypointType = 1; // "def_wp_typ"
    public int defaultZoomIndex;
    public String demDir;
    public boolean demEnabled;
    public int demStep;
    /**
     * Starts at 1, not at the float default of 0.
     */
    public float density = 1f;
    public String depthLabel;
    public int deviceFlags;
    public boolean dhNav = true; // "dh_nav"
    public int dialogTheme;
    public float dialogWidthScale;
    public boolean disableTagIcons;
    /**
     * Holds the inverse of the stored preference, so it is true here when "sh_m_m" is false.
     */
    public boolean disableTrackMaps; // "sh_m_m" (negated)
    public double distanceFactor;
    public int distanceMarkStep = 1000; // "tts_dist": metres between distance marks (a divisor: never 0)
    public float distanceScale;
    public String distanceUnit;
    /**
     * A mutable instance field despite its constant-style name; it starts false.
     */
    public boolean DLOAD;
    public boolean doDrvWf = true; // "do_drv_wf"
    public boolean doRouting;
    public boolean drawCircles; // "drawcircles"
    public int drawColor;
    public boolean drawCursor;
    public boolean drawingRoute;
    public boolean drawingTrack;
    public float drawWidth;
    public boolean driveWifiOnly;
    public boolean dummiesUi;
    public int edgeMarginX;
    public int edgeMarginY;
    public boolean elevationEnabled;
    public int elevationSource;
    /**
     * The TTS toggles here all start true except enableTtsWptsDesc, which starts false.
     */
    public boolean enableTtsLejosRuta = true; // "enable_tts_lejos_ruta"
    public boolean enableTtsWpts = true; // "enable_tts_wpts"
    public boolean enableTtsWptsDesc; // "enable_tts_wpts_desc"
    public boolean enableTtsWptsName = true; // "enable_tts_wpts_name"
    public String excludeFilter = ""; // never loaded yet: empty (the stop path reads isEmpty())
    public String exportDir;
    public boolean exportHtmlDescription;
    public boolean exportOnStop;
    public String externalAis;
    public boolean externalAisEnabled;
    public boolean externalBarometer;
    public boolean externalGps;
    public boolean externalGpsEnabled;
    public boolean externalGpsPref;
    public boolean externalPlanner;
    public boolean externalSensorsEnabled;
    public boolean extGpsActive;
    public boolean extGpsAvailable;
    public boolean extMockEnabled;
    public String extraDir;
    public boolean extraDrawerEnabled;
    public String extraMapsDir;
    public boolean extraStatus;
    public float F2;
    public boolean farAlertActive;
    public boolean firstRun;
    public long firstRunUpdateTime;
    public boolean firstTime = true; // "first_time10.7.6"
    public boolean firstTimeExtra;
    public int folderIconColor;
    public String followedRouteName;
    public boolean followingRoute;
    public boolean forceFab;
    public boolean forceHidden;
    public boolean forceMbtilesScan;
    public boolean forceRedraw;
    public boolean forceRefresh;
    public boolean forceRotation;
    public int forceUtm = 0; // "force_utm"
    public boolean foSss; // "f_o_sss"
    public boolean fullSyncSica; // "full_sync_sica"
    public boolean fuseGps;
    public String geocacheIndexDir;
    public boolean geofencing;
    public boolean geoNavActive;
    public int geotagMode;
    public boolean geotagPhotos;
    public boolean gprmcEnabled;
    public boolean gpsActive;
    public boolean gpsBarometer; // "gps_barometer"
    public boolean gpsBound;
    public boolean gpsButtonEnabled;
    public boolean gpsDeviceSelected;
    public boolean gpsExtRetry; // "gps_extretry"
    public boolean gpsFix; // "gps_fix"
    public boolean gpsgateActive;
    /**
     * gpsgateEnabled and gpsGateEnabled differ only in letter case and are two separate fields, so
     * writing one leaves the other unchanged.
     */
    public boolean gpsgateEnabled;
    public boolean gpsGateEnabled;
    public boolean gpsGateLiveOn;
    public boolean gpsgateOn; // "gpsgate_on"
    public boolean gpsGateTracking;
    public boolean gpsiesEnabled;
    public boolean gpsItemHidden;
    public boolean gpsMenuEnabled;
    public String gpsSource;
    public int gpsStatus;
    public boolean gpxAddDc = true; // "gpx_add_dc"
    public String gpxDir;
    public String gpxDirO;
    public boolean gradientEnabled;
    public int gradientStyle;
    public int gridZone;
    public boolean hasBarometer;
    public boolean hasNews;
    public int headerColor;
    public boolean heartLoggerActive;
    public boolean heartLoggerTracking;
    public String heartMonitorLe;
    public boolean heartMonitorLeEnabled;
    public int height;
    public double heightFactor;
    public float heightScale;
    /**
     * Defaults to "cm" until "units_altura_persona" is read.
     */
    public String heightUnit = "cm"; // "units_altura_persona"
    public String hgtDir;
    public boolean hideAddonsPanel;
    public boolean hideEscalator;
    public boolean hideGeocache;
    public boolean hideGpsSettings;
    public boolean hideImages;
    public boolean hideImported;
    public boolean hideMapPreviews;
    public boolean hideMaps;
    public boolean hideMapThumbnail;
    public boolean hideOverlayButtons;
    public boolean hideOverlays;
    public boolean hidePoiTools;
    public boolean hideRouteMoreOptions;
    public boolean hideSpecialTypes;
    public boolean hideSpecialWaypoints;
    public boolean hideTrackThumbnails;
    public boolean hideUnavailableItems;
    public boolean highGps; // "high_gps"
    public int highlightTextColor;
    public boolean highPrecision;
    public boolean highPrecisionCoordinates;
    public boolean hillshadeEnabled;
    public boolean hrBt;
    public boolean hrEnabled;
    public boolean hrSensor;
    public int humidityState;
    /** No loader sets the icon colour; icons are tinted black unless a screen changes it. */
    public int iconColor = 0xFF000000;
    public int iconColorDark;
    public int iconColorOnDark;
    public int iconColorOnLight;
    public int iconColorTransparent;
    public float iconScale;
    public String iconsDir;
    public boolean ignoreEdgeTaps;
    public boolean immersive;
    public String includeFilter = ""; // never loaded yet: empty (the stop path reads isEmpty())
    public boolean invertInColor;
    public boolean invertMap;
    public boolean isHuawei;
    public boolean keepHeartMonitorConnected;
    public boolean keepMapInMemory = true; // "k_m_i_p"
    public boolean keepScreenOn; // "app_alw_lock"
    /**
     * keepSensorsWhenPaused, keepSensorsWhilePaused and sensorsWhilePaused further down are three
     * distinct fields, each set on its own.
     */
    public boolean keepSensorsWhenPaused;
    public boolean keepSensorsWhilePaused;
    /**
     * keepTrack and keepTracks are separate fields, and both start false.
     */
    public boolean keepTrack;
    public boolean keepTracks;
    public boolean kmlClampToGround; // "kml_clamptoground"
    public boolean kmlExportPaths;
    public boolean kmlExportTracks;
    public float kmlLineWidth;
    public boolean kmzCompress; // "kmz_compress"
    /**
     * Starts at 1024 until "kmz_max_dim" is read; kmzPath and kmzTrack below start true.
     */
    public int kmzMaxDim = 1024; // "kmz_max_dim"
    public boolean kmzPath = true; // "kmz_path"
    public boolean kmzTrack = true; // "kmz_track"
    public boolean labelMode;
    public boolean labelsEnabled;
    public float labelSize;
    public boolean labelsOn;
    public boolean labelsOnMap;
    public float labelTextSize;
    public boolean landscape;
    public String lastMttStatus;
    public long lastUpdateCheck;
    public int layoutStyle;
    /**
     * An empty array rather than null, so a loop over it runs zero times before any ids are set;
     * rightIds starts the same way.
     */
    public int[] leftIds = new int[0];
    public String legendsDir;
    public int lightButtonColor;
    public ColorStateList lightColor;
    public boolean lightTheme;
    public boolean lightToolbar;
    public int lineColor;
    public float lineWidth;
    public int listTextColor;
    public boolean liteUi;
    public boolean liveTracking;
    public boolean liveTrackingActive;
    public boolean liveTrackingEnabled;
    public boolean locationUpdatesDisabled;
    public boolean locationWakeLock;
    public boolean lockHidesControls;
    public boolean lockTrackEditing;
    public String logDir;
    public boolean logEnabled;
    public boolean loggedIn;
    public boolean logInterval;
    public double longDistanceFactor;
    public String longDistanceUnit;
    public boolean loPic = true; // "lo_pic"
    public boolean m_notch1;
    /**
     * Set explicitly to 0f until "man_dcli" is read.
     */
    public float manDcli = 0f; // "man_dcli"
    public boolean mapFoldersLocked;
    public int mapHeight;
    public boolean mapMyTracksEnabled;
    public String mapOmValue;
    public float mapScale;
    /**
     * Must be set before the catalogue builds its default or blank map, because Java string
     * concatenation turns a null into the text "null" in those paths.
     */
    public String mapsDir;
    /**
     * A separate folder field under its own key; it is not derived from mapsDir.
     */
    public String mapsDir2; // "dir_calibration2"
    /**
     * Both mapsforge scales start at 1.0f rather than the float default of 0.
     */
    public float mapsforgeIconScale = 1.0f; // "maps_mapsforge_icon"
    public String mapsforgeLocale;
    public boolean mapsforgePremium;
    public float mapsforgeTextScale = 1.0f; // "maps_mapsforge_text"
    public boolean mapsLimitZ; // "maps_limit_z"
    public String mapStylesDir;
    public float mapTextScale;
    public int mapType;
    public int mapWidth;
    public boolean mapWifi = true; // "map_wifi"
    public int mapXMargin = 0; // "map_xmargin"
    public int mapYMargin = 0; // "map_ymargin"
    public boolean markerClustering;
    public boolean matchOsmIc = true; // "match_osm_ic"
    public float maxAltitude;
    /**
     * Together with minDemZ, which defaults to 9, the default zoom range here is 9 to 16.
     */
    public int maxDemZ = 16; // "max_dem_z"
    public int maxElevationZoom;
    /**
     * Defaults to 4000 until "maxpunt_pint" is read; maxReliefAltitude on the next line has the
     * same default under a different key.
     */
    public int maxPunt = 4000; // "maxpunt_pint"
    public int maxReliefAltitude = 4000; // "max_relief_altitude"
    public float maxSlope = 25f; // "mx_sp_gr_val"
    public int maxViewSize;
    public String mbKey; // "mb_key"
    public boolean measuring;
    public String mediaDir;
    public String meterUnit;
    public boolean mf1t; // "mf_1t"
    /**
     * Uses the same non-null "--" placeholder as appLocale, under its own key.
     */
    public String mfLocale = "--"; // "mf_locale"
    public int minDemZ = 9; // "min_dem_z"
    public int minElevationZoom;
    public int minLabelZoom;
    public int minZoomLabels;
    public int minZoomLevel;
    public boolean mmtActive;
    public boolean mmtEnabled;
    public boolean mockGpsEnabled;
    public boolean mocking;
    public boolean modeSwitching;
    /**
     * Starts at 1.0f rather than 0 until "mps_sc2" is read.
     */
    public float mpsScale = 1.0f; // "mps_sc2"
    public String mttStatus;
    public long multiTime = 60000L; // "multi_time"
    public boolean multitrackActive;
    public boolean multitrackEnabled;
    public boolean mxSpGrEx; // "mx_sp_gr_ex"
    public boolean nasaDem; // "nasa_dem"
    public int navIconColor;
    public boolean navigatingRoute;
    public boolean navigatingToPoint;
    public boolean navigatingTrack;
    public boolean navigatingWaypoints;
    public boolean navPanelEnabled;
    public boolean netSaving;
    public int newDashPrimaryStyle;
    public int newDashSecondaryStyle;
    /**
     * Defaults to 15.0f until "nght_lev" is read.
     */
    public float ngtLevel = 15.0f; // "nght_lev"
    public int nightIconColor;
    public boolean nightMode; // "night_mode"
    public boolean nmeaBt;
    public boolean nmeaIp;
    public boolean nmeaUsb;
    public boolean noAutoNames;
    public boolean noImageDownloads;
    public boolean noIntGps; // "no_int_gps"
    public boolean noMapImages;
    public boolean notExpClimber;
    public boolean noThumbs;
    public boolean nTrns; // "n_trns"
    public boolean ocCam; // "oc_cam"
    public String offlineDir;
    public boolean offRouteEventEnabled;
    /**
     * okMapEnabled and okmapEnabled differ only in letter case and hold separate values; okmapOn
     * is a third field, loaded from "okmap_on".
     */
    public boolean okMapEnabled;
    public boolean okmapEnabled;
    public boolean okmapOn; // "okmap_on"
    public boolean okMapTrackingActive;
    public boolean omBrouterPf = true; // "om_brouter_pf"
    public String omParamValue;
    public boolean onePositionRecording;
    public String onlineSelection;
    public boolean opaqueNavigationBar;
    public boolean overlayEnabled;
    public String overlaysDir;
    /**
     * Created together with the object, so it is non-null until replaced; speedConverter is built
     * the same way.
     */
    public Transform paceFormatter = new PaceFormatter();
    public String paceUnit;
    public boolean partnerHidden;
    public float pathWidth;
    public boolean pendingMock;
    public boolean pendingRecording;
    public String pendingToken;
    public String phoneNodeId;
    public String photoDir;
    public int photoIconSize;
    public String photoLimit;
    public String photosDir;
    public double pixelRatio;
    public float pixelScale;
    public String poiMapPath; // "poi_map"
    public boolean poiSearch = true; // "poi_sear"
    public boolean postMessageEvents;
    public boolean postOffRouteEvents;
    public boolean preciseCoordinates;
    public String precisionLabel;
    public int presetColor;
    /**
     * Set explicitly to 0f until "press_alarm0" is read.
     */
    public float pressAlarm0 = 0f; // "press_alarm0"
    public double pressureFactor;
    public int primaryDarkColor;
    public int primaryTextColor;
    public String profileDir;
    public String profileName;
    // Not set by any preference in this edition: the view-angle cone is drawn and waypoint
    // navigation is offered.
    public boolean hideViewAngle;
    public boolean disableWaypointNavigation;
    public int progressDelay;
    public int quality;
    public boolean receiverConnected;
    public boolean recIconLight;
    /**
     * recording and recordingActive are two flags, and this class keeps no link between them.
     */
    public boolean recording;
    public boolean recordingActive;
    public boolean reducedDashboard;
    public boolean reliefMapMf; // "relief_map_mf"
    public boolean reliefMapMf2; // "relief_map_mf2"
    /**
     * Defaults to 4 until "relief_map_res" is read.
     */
    public int reliefMapRes = 4; // "relief_map_res"
    public boolean reliefOver; // "relief_over"
    public boolean reportErrors = true; // "reportar_errores"
    public String reportsDir;
    public boolean researchRoutes;
    public boolean reShcRut; // "re_shc_rut"
    public boolean retinaIcons;
    public boolean reversedDirection;
    public boolean rightDrawerEnabled;
    public int[] rightIds = new int[0];
    public String rootPath;
    public boolean routeActive;
    /**
     * routeAlarm and routeAlarmOn are separate flags, and both start false.
     */
    public boolean routeAlarm;
    public boolean routeAlarmOn;
    public String routeFolder;
    public String routeProfilesDir;
    public String routesDir;
    public float routeWidth;
    public float routeWidth2;
    public boolean routing;
    public String routingDir;
    public boolean safeMode;
    public boolean sameIconColor;
    public int sampleStep;
    public boolean saveThumbnails;
    public boolean saveTrackInBackground;
    public float scale;
    public boolean scaleKmz = true; // "scale_kmz"
    public float scaleKmzVal;
    public boolean scheduledStart;
    /**
     * A mutable instance field despite its constant-style name.
     */
    public boolean SD_ASK;
    public boolean searchLowerZoomFirst;
    public int secondaryIconColor;
    public String secondaryMapsDir;
    public int secondaryTextColor;
    public boolean segmentsEnabled;
    public int selectedColor;
    public boolean sendAlertEvents;
    public boolean sensorAvailable;
    public int sensorDelay;
    public boolean sensorsAvailable;
    public boolean sensorsEnabled;
    public boolean sensorsWhilePaused;
    public String setMapsDir;
    /**
     * Both graph flags start true under their own keys.
     */
    public boolean sGraph = true; // "s_graph"
    public boolean sGraphN = true; // "s_graph_n"
    // zoom range of the shading tiles served to the 3D map
    public int shadePrimarySetting = 0;
    /**
     * The upper end of the shading range; with the lower end at 0, the default covers zooms 0 to
     * 18.
     */
    public int shadeSecondarySetting = 18;
    public boolean shadowsOn;
    public boolean showBottomBar;
    public boolean showCenter;
    public boolean showContourLines;
    public boolean showContours;
    public boolean showCurrentPosition;
    public boolean showCurrentTrack;
    public boolean showGraphButtons;
    public boolean showLabels;
    public boolean showLastDepartureRoute;
    public boolean showNavigation;
    public boolean showNavWaypoint;
    public boolean showOverlaysAtMaxZoom;
    public boolean showPartner;
    public boolean showPoints;
    public boolean showRoutes;
    public boolean showSpecialMarkers;
    public boolean showTargetInfo;
    public boolean showTrackDetails;
    /**
     * Starts true, while showTrackStart two lines below starts false.
     */
    public boolean showTrackEnd = true; // "show_track_d"
    public boolean showTrackInfo;
    public boolean showTrackStart; // "track_pidedatos"
    public boolean showTrail;
    public boolean showWaypointCircle; // "circle_wpt"
    public boolean showWaypointLabels;
    public boolean shTbns; // "sh_tbns"
    public boolean shWLc = true; // "sh_w_lc": shown over the lock screen while recording or navigating
    public boolean shWLca; // "sh_w_lca": always shown over the lock screen
    public boolean sicamiSyncEnabled;
    public boolean simpleWaypointIcons;
    public boolean singleThread;
    public boolean skipAgeCheck;
    public boolean skipBadMaps;
    public boolean skipDialogs;
    public boolean skipMapCheck; // "skip_mapcheck"
    public boolean skipPhotoSizeCheck;
    public boolean skipThumbnails;
    public boolean skpDirs; // "skp_dirs"
    public int slopeMode;
    public boolean slopesOver; // "slopes_over"
    /**
     * Defaults to the degree sign, the same as angleUnit.
     */
    public String slopeUnit = "\u00b0"; // "slope_units"
    public boolean slpSky; // "slp_sky"
    public boolean smoothAltitude; // "smot_alt"
    public boolean smoothShading;
    /**
     * Defaults to 8 and goes with the smoothAltitude flag, which is loaded from "smot_alt".
     */
    public int smotAltVal = 8; // "smot_alt_val"
    public boolean smsCapable;
    /**
     * Each sos flag from here to sosWatch is an independent boolean, and all of them start false.
     */
    public boolean sosActive;
    public boolean sosAlarmEnabled;
    public boolean sosAlarmShown;
    public boolean sosAvailable;
    public boolean sosEnabled;
    public boolean sosNotify;
    public boolean sosOn;
    public boolean sosRunning;
    public boolean sosTriggered;
    public boolean sosWatch;
    public boolean soundOnClick;
    public Transform speedConverter = new ScaleConverter();
    public double speedFactor;
    public String speedSecondLabel;
    public String speedUnit;
    public String speedUnitName;
    public int startPage;
    public boolean startSegmented;
    public boolean startupNoticeDisabled;
    public int statsMode;
    public int stopIconColor;
    public boolean stopOnLost;
    public String storageRoot;
    public String storedKey;
    public boolean sTrans; // "s_trans"
    public float strokeWidth;
    public String stylesDir;
    public boolean suppressDbErrors;
    public boolean suspended;
    public boolean swapAxes;
    public boolean tabletMenu;
    public boolean tcpEnabled;
    public String tempDir;
    public boolean tempeHumidityTracking;
    public String tempeLe;
    public boolean tempeLeEnabled;
    /**
     * Defaults to the degree sign followed by C.
     */
    public String temperatureUnit = "\u00b0C"; // "temp_units"
    public boolean tempeSensorOn;
    public boolean tempHumeRemote;
    public int textColor;
    public int textColorDark;
    public ColorStateList textColorDarkList;
    public int textColorLight;
    public ColorStateList textColorLightList;
    public float textScaleFactor;
    public float textSize;
    public boolean thAl = true; // "th_al"
    public int theme;
    public int themeBackground;
    public int themeColor;
    public boolean themedButtons;
    public int themeFlag;
    public int themeId;
    public int themeOption;
    public int themeRes;
    public int themeStyle;
    public double thumbnailFactor;
    public boolean thumbnailsDisabled;
    public String thumbsDir;
    public boolean timeEnabled;
    public boolean timePositionEnabled;
    public double tireFactor;
    /**
     * Defaults to "kPa" until "tire_units" is read.
     */
    public String tireUnits = "kPa"; // "tire_units"
    public int tkAlal = 0; // "tk_alal"
    public int toolbarColor;
    public int toolbarIconColor;
    public int toolbarStyle;
    public int toolbarTextColor;
    public int toolbarTheme;
    public String tpms1Le;
    public String tpms2Le;
    public String tpms3Le;
    public String tpms4Le;
    public boolean tpmsActive;
    public boolean tpmsEnabled;
    public boolean tpmsTracking;
    public int trackColor;
    public boolean trackDistanceEnabled;
    public boolean trackingActive;
    public boolean trackingMenuEnabled;
    public long trackingPeriod;
    public float trackLineWidth;
    public int trackLoggerMode;
    public boolean trackLoggerOnExternalGps;
    public boolean trackRoute;
    public String tracksDir;
    public double trackSenNoMov;
    public float trackWidth;
    public boolean transBar; // "trans_bar"
    public boolean translucentStatusBar;
    public int transparentBarIconColor;
    public boolean transparentBars;
    public int transparentIconColor;
    public boolean trimToCommonRange;
    public boolean ttsEnabled; // "enable_tts"
    public String tvStylesDir;
    /**
     * Starts at 1.0f rather than 0 until "txt_mult" is read.
     */
    public float txtMult = 1.0f; // "txt_mult"
    public int typeIconStyle;
    public boolean unifyUi;
    public int uniPlus = 10; // "uni_plus"
    /**
     * unitsDist and unitsSpeed start as "km" and "km/h" and are separate from distanceUnit and
     * speedUnit above, which start null.
     */
    public String unitsDist = "km"; // "units_dist"
    public String unitsSpeed = "km/h"; // "units_speed"
    public String unknownLabel;
    public int unsetColor;
    public boolean usbEnabled;
    public boolean useAltRecorder;
    /**
     * A flag separate from avgSpeed; the two are loaded from different keys.
     */
    public boolean useAvgSpeed; // "app_use_avgspeed"
    public boolean useBluetoothGps;
    public boolean useBrouter;
    public boolean useClusters;
    public boolean useCurrentTrack;
    public boolean useCustomColor;
    public boolean useCustomIconColor;
    public boolean useCustomOwner;
    public boolean useCustomToolbar;
    public boolean useDefaultWaypointText;
    public boolean useDem2Legend;
    public boolean useExtGps;
    public boolean useFusedProvider;
    public boolean useJobService;
    public boolean useMagneticSensor;
    public boolean useNmea;
    public boolean useOrientationSensor;
    public boolean usePrimaryDistances;
    public String userAgent;
    public boolean useReceiver;
    public String userName;
    public boolean useSecondaryDistances;
    public boolean useSystemTime;
    /**
     * Starts true until "dashboard_totales" is read.
     */
    public boolean useTotals = true; // "dashboard_totales"
    public boolean useTrackStats;
    public boolean useUnmeteredNetwork;
    public boolean useWaypointSuffix;
    public boolean useWaypointsV2; // "wpt_lar"
    public boolean varioEnabled;
    public boolean varioOn; // "vario_on"
    public boolean varioRunning;
    public int versionCode;
    public double verticalSpeedFactor;
    /**
     * Defaults to "m/s"; verticalSpeedFactor above starts at 0.
     */
    public String verticalSpeedUnit = "m/s"; // "units_v_speed"
    public boolean viewshedAsTool;
    public boolean volumeMax = true; // "volume_max"
    public boolean vPhn = true; // "v_phn"
    public boolean vsShTool = true; // "vs_sh_tool"
    public boolean vtmEnabled;
    public boolean vtmMfg = true; // "vtm_mfg"
    public boolean vtmVwr; // "vtm_vwr"
    public boolean vtmVwrBu = true; // "vtm_vwr_bu"
    /**
     * Defaults to 10 until "app_wake_screen" is read.
     */
    public int wakeLockLevel = 10; // "app_wake_screen"
    public boolean warnNoWifi;
    public String waypointSuffix;
    public boolean wBarOn; // "w_bar_on"
    public boolean wearActive;
    public boolean wearBpm; // "wear_bpm"
    public boolean wearConnected;
    public boolean wearListening;
    public String wearNodeId;
    public boolean whiteLabels;
    public boolean whiteText;
    public int width;
    public boolean wifiOnly;
    /**
     * A non-null default pattern; wpNPat1 on the next line is a separate boolean under its own
     * key.
     */
    public String wpNPat = "{id}"; // "wp_n_pat"
    public boolean wpNPat1; // "wp_n_pat1"
    public boolean wptAlertActive;
    /**
     * zmWp and zmWpn are set explicitly to 0 under two separate keys.
     */
    public int zmWp = 0; // "z_m_wp"
    public int zmWpn = 0; // "z_m_wpn"
    public boolean zoneAlertEnabled; // "hm_zone"
    /**
     * Created together with the object, so it is non-null until replaced.
     */
    public ZoneState zoneState = new ZoneState();
}
