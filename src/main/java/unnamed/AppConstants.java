package unnamed;

/**
 * Folder layout of the app's data, relative to the storage root (Aplicacion.getStorageDir(), which
 * has no trailing separator). Each folder starts and ends with a separator, so callers can write
 * getStorageDir() + MAPS_DIR + fileName. Callers name most folders in several ways; every name of
 * one folder has the same value. The folder names themselves are a plain choice of this build.
 */
public final class AppConstants {

    private AppConstants() {
    }

    public static final String APP_FOLDER = "/appdata/";
    public static final String APP_DIR = APP_FOLDER;
    /** The same folder as a single path segment, for new File(root, DATA_DIR_NAME). */
    public static final String DATA_DIR_NAME = "appdata";
    /** Where document pickers start. */
    public static final String DOCUMENT_ROOT = APP_FOLDER;
    public static final String documentsRoot = DOCUMENT_ROOT;
    public static final String storageRoot = DOCUMENT_ROOT;

    /** Maps and their calibration files, online map sources and the map databases. */
    public static final String MAPS_DIR = APP_FOLDER + "mapfiles/";
    public static final String MAPS_FOLDER = MAPS_DIR;
    public static final String MAPS_SUBDIR = MAPS_DIR;
    public static final String mapsSubdir = MAPS_DIR;
    public static final String mapsFolder = MAPS_DIR;
    public static final String mapFilesDir = MAPS_DIR;
    public static final String CALIBRATION_DIR = MAPS_DIR;
    public static final String DIR_CALIBRATION = MAPS_DIR;
    public static final String CALIBRATION_FOLDER = MAPS_DIR;
    public static final String ONLINE_DIR = MAPS_DIR;
    public static final String SERVICES_DIR = MAPS_DIR;
    public static final String databaseFolder = MAPS_DIR;
    public static final String mapDbFolder = MAPS_DIR;
    public static final String DB_SUBPATH = MAPS_DIR;
    public static final String relativePath = MAPS_DIR;

    /** The track database and its two backups. */
    public static final String TRACKS_DIR = APP_FOLDER + "tracklogs/";
    public static final String tracksDir = TRACKS_DIR;
    public static final String tracksFolder = TRACKS_DIR;
    public static final String DB_FOLDER = TRACKS_DIR;
    public static final String SEPARATOR = TRACKS_DIR;
    public static final String FILE_SEPARATOR = TRACKS_DIR;

    /** Routes and tracks to load. */
    public static final String ROUTES_DIR = APP_FOLDER + "routes/";
    public static final String ROUTES_FOLDER = ROUTES_DIR;
    public static final String DIR_ROUTES = ROUTES_DIR;

    public static final String OVERLAY_DIR = APP_FOLDER + "overlays/";
    public static final String OVERLAYS_DIR = OVERLAY_DIR;
    public static final String OVERLAYS_FOLDER = OVERLAY_DIR;
    public static final String DIR_OVER = OVERLAY_DIR;
    public static final String OVER_FOLDER = OVERLAY_DIR;

    public static final String DEM_DIR = APP_FOLDER + "dem/";
    public static final String DEM_FOLDER = DEM_DIR;
    public static final String DIR_DEM = DEM_DIR;

    /** Map render themes. */
    public static final String STYLES_DIR = APP_FOLDER + "mapstyles/";
    public static final String STYLES_FOLDER = STYLES_DIR;
    public static final String DIR_STYLES = STYLES_DIR;

    public static final String CURSOR_DIR = APP_FOLDER + "cursors/";
    public static final String CURSORS_FOLDER = CURSOR_DIR;
    public static final String DIR_CURSOR = CURSOR_DIR;
    public static final String CURSOR_FOLDER = CURSOR_DIR;

    /** Custom waypoint types and forms. */
    public static final String CUSTOM_WPTS_DIR = APP_FOLDER + "customwpts/";
    public static final String CUSTOM_WAYPOINTS_FOLDER = CUSTOM_WPTS_DIR;
    public static final String customWaypointsDir = CUSTOM_WPTS_DIR;
    public static final String DIR_CUSTOMWPTS = CUSTOM_WPTS_DIR;
    public static final String CUSTOMWPTS_FOLDER = CUSTOM_WPTS_DIR;

    public static final String CACHES_DIR = APP_FOLDER + "geocaches/";
    public static final String GEOCACHES_FOLDER = CACHES_DIR;
    public static final String DIR_CACHES = CACHES_DIR;
    public static final String CACHES_FOLDER = CACHES_DIR;

    /** Photos and other media taken with waypoints. */
    public static final String PHOTOS_DIR = APP_FOLDER + "photos/";
    public static final String PHOTOS_FOLDER = PHOTOS_DIR;
    public static final String DIR_FOTOS = PHOTOS_DIR;
    public static final String photoFolder = PHOTOS_DIR;
    public static final String mediaFolder = PHOTOS_DIR;

    /** Offline routing graphs (the "dir_r_pa" folder). */
    public static final String ROUTING_DIR = APP_FOLDER + "routing/";
    public static final String RASTER_PA_DIR = ROUTING_DIR;
    public static final String GRAPHHOPPER_FOLDER = ROUTING_DIR;
    public static final String R_PA_FOLDER = ROUTING_DIR;
    /** The last segment of ROUTING_DIR, for paths that end with the routing folder. */
    public static final String ROUTING_DIR_NAME = "routing/";
    public static final String routeProfilesFolder = ROUTING_DIR + "profiles/";

    public static final String BACKUP_DIR = APP_FOLDER + "backup/";
    public static final String backupDir = BACKUP_DIR;

    public static final String offlineMapsDir = APP_FOLDER + "offline/";
    public static final String vtmDir = STYLES_DIR;
    public static final String gpxDir = APP_FOLDER + "gpx/";
    public static final String cacheDir = APP_FOLDER + "cache/";
    /** Scratch folder for building composite maps; emptied before each build. */
    public static final String WORK_DIR = APP_FOLDER + "work/";
    public static final String waypointsDir = APP_FOLDER + "waypoints/";
    public static final String AVATAR_DIR = APP_FOLDER + "avatars/";

    /** Folders of older versions, deleted at start when found. */
    public static final String obsoleteDir = APP_FOLDER + "obsolete/";
    public static final String staleDir = APP_FOLDER + "stale/";
    public static final String leftoverDir = APP_FOLDER + "leftover/";

    /** Folder under the app's internal files dir where picked legends are copied. */
    public static final String LEGEND_DIR = "legends";
    public static final String basePath = LEGEND_DIR;
}
