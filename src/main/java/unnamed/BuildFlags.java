package unnamed;

/**
 * Edition switches of this build. Callers name the same few switches in many ways; every name of
 * one switch has the same value. This is the IGN edition (the package com.obdera.oruxmapsIGN): a
 * free edition with no purchase. Paid, pro, donate, plus, full, licensed, trial and beta editions
 * are off, so nothing they unlock is on here; features that also need a purchase or subscription
 * still ask the billing code for it.
 */
public final class BuildFlags {

    private BuildFlags() {
    }

    // The IGN (Spain) edition.
    public static final boolean IGN = true;
    public static final boolean isIgnBuild = IGN;
    public static final boolean ignBuild = IGN;
    public static final boolean ignEnabled = IGN;
    public static final boolean spainBuild = IGN;

    // Free edition: upgrade notices and store extras say "free".
    public static final boolean FREE = true;
    public static final boolean freeVersion = FREE;
    public static final boolean freeBuild = FREE;
    public static final boolean isFree = FREE;

    // Paid, full, pro, premium, donate and plus editions, and the licensed (sold) builds. Off: they
    // would unlock features without a purchase.
    public static final boolean PAID = false;
    public static final boolean fullVersion = PAID;
    public static final boolean fullEdition = PAID;
    public static final boolean isPremium = PAID;
    public static final boolean premium = PAID;
    public static final boolean premiumVersion = PAID;
    public static final boolean isPaid = PAID;
    public static final boolean paidVersion = PAID;
    public static final boolean pro = PAID;
    public static final boolean isPro = PAID;
    public static final boolean proEdition = PAID;
    public static final boolean proUnlocked = PAID;
    public static final boolean unlocked = PAID;
    public static final boolean multitrackUnlocked = PAID;
    public static final boolean donated = PAID;
    public static final boolean donateVersion = PAID;
    public static final boolean donateEdition = PAID;
    public static final boolean isDonate = PAID;
    public static final boolean isPlus = PAID;
    public static final boolean isPlusVariant = PAID;
    public static final boolean licensed = PAID;
    public static final boolean hasLicense = PAID;
    public static final boolean licensedBuild = PAID;
    public static final boolean multiEdition = PAID;
    public static final boolean edition1 = PAID;
    public static final boolean edition2 = PAID;
    public static final boolean edition3 = PAID;
    public static final boolean edition4 = PAID;
    public static final boolean sosPrimary = PAID;
    public static final boolean sosSecondary = PAID;
    public static final boolean sosTertiary = PAID;
    public static final boolean sosQuaternary = PAID;

    // 3D, vector and Mapbox maps come with a paid edition or a subscription.
    public static final boolean MAPS_3D = false;
    public static final boolean has3d = MAPS_3D;
    public static final boolean vectorEnabled = MAPS_3D;
    public static final boolean mapboxEnabled = MAPS_3D;
    public static final boolean mapboxGlEnabled = MAPS_3D;
    public static final boolean allowMapbox = MAPS_3D;
    public static final boolean offlineEnabled = MAPS_3D;
    public static final boolean fallbackEnabled = MAPS_3D;

    // Trial, beta and expiring builds (they prompt for updates and expire). Not this edition.
    public static final boolean TRIAL = false;
    public static final boolean isTrial = TRIAL;
    public static final boolean trialBuild = TRIAL;
    public static final boolean trialEdition = TRIAL;
    public static final boolean expiringBuild = TRIAL;
    public static final boolean enabled = TRIAL;
    public static final boolean beta = TRIAL;
    public static final boolean betaVersion = TRIAL;
    public static final boolean betaEdition = TRIAL;
    public static final boolean isBetaChannel = TRIAL;
    public static final boolean checkOnStart = TRIAL;
    public static final boolean promptOnStart = TRIAL;
    public static final boolean showNotice = TRIAL;
    public static final boolean noticeOnStart = TRIAL;
    public static final boolean updateFlavor = TRIAL;
    public static final boolean updateFlavorPlus = TRIAL;

    // Store builds with in-app purchase screens, and sideloaded or developer builds.
    public static final boolean STORE = false;
    public static final boolean isPlayStore = STORE;
    public static final boolean playEdition = STORE;
    public static final boolean storeBuild = STORE;
    public static final boolean storeEdition = STORE;
    public static final boolean gamePlayEnabled = STORE;
    public static final boolean isSideloaded = STORE;
    public static final boolean isDebug = STORE;
    public static final boolean allowMocks = STORE;
    public static final boolean allowDev = STORE;

    // The lite edition (reduced screens and buttons) and the kiosk edition. Not this edition.
    public static final boolean LITE = false;
    public static final boolean isLite = LITE;
    public static final boolean lite = LITE;
    public static final boolean liteEdition = LITE;
    public static final boolean allowsLite = LITE;
    public static final boolean forcesDummies = LITE;
    public static final boolean kioskEdition = LITE;
    public static final boolean reducedModes = LITE;

    // Editions restricted to one region and a smaller feature set. Off: the map is not held
    // inside bounds, which are kept here as Spain with the Canary Islands (lat 27..44.5, lon -19..5)
    // in the order min lat, max lat, min lon, max lon.
    public static final boolean RESTRICTED = false;
    public static final boolean restricted = RESTRICTED;
    public static final boolean restrictToBounds = RESTRICTED;
    public static final boolean boundsEnabled = RESTRICTED;
    public static final double[] bounds = {27.0, 44.5, -19.0, 5.0};

    // Sports services (pedometer, fitness) of the paid editions.
    public static final boolean pedometerEnabled = PAID;
    public static final boolean fitnessEnabled = PAID;
    public static final boolean sportsEnabled = PAID;

    // The About screen shows the data licence and terms of the IGN maps.
    public static final boolean needsLicence = IGN;
    public static final boolean needsTerms = IGN;

    // Google maps are offered only where Play services are present.
    public static final boolean allowGoogle = true;
    public static final boolean forceGoogle = false;
    public static final boolean googleAlways = false;
    public static final boolean playServicesRequired = true;

    // Screens and menus of this edition.
    public static final boolean useNewMenu = true;
    public static final boolean useSystemSearch = false;
    public static final boolean allowsUnify = true;
    public static final boolean unifyAllowed = allowsUnify;
    public static final boolean navMailsHidden = false;
    public static final boolean navExtrasForced = false;
    public static final boolean navExtrasShown = false;
    public static final boolean navExtrasAllowed = false;
    public static final boolean navExtrasBlocked = false;
    public static final boolean navUserShown = true;
    public static final boolean addonsHidden = false;
    public static final boolean hideTabsIcon = false;
    public static final boolean hideOm = false;
    public static final boolean hideLogo = false;
    public static final boolean hideAlternativeAltitude = false;
    public static final boolean hideAltSource = false;
    public static final boolean noSicami = false;
    public static final boolean isOffline = false;
    public static final boolean isTablet = false;
    public static final boolean withExtra = false;
    public static final boolean alternate = false;

    // Data and storage of this edition.
    public static final boolean legacyBuild = false;
    public static final boolean altSources = false;
    public static final boolean disableRefresh = false;
    public static final boolean keepResourcesZip = false;
    public static final boolean usesProfilePrefs = false;
    public static final boolean usesLegacyProfilePrefs = usesProfilePrefs;

    // Older single-letter switches of other editions: a, h (POI search), b (no custom datums or
    // Garmin label settings, "ny" for "ñ" in the about text), d and f (map preloading at start). All off here.
    public static final boolean a = false;
    public static final boolean b = false;
    public static final boolean d = false;
    public static final boolean f = false;
    public static final boolean h = false;
}
