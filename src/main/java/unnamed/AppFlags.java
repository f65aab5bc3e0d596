package unnamed;

/**
 * More names of the edition switches in BuildFlags, each with the value of its BuildFlags switch.
 */
public final class AppFlags {

    private AppFlags() {
    }

    public static final boolean free = BuildFlags.FREE;
    public static final boolean freeBuild = BuildFlags.FREE;
    public static final boolean paid = BuildFlags.PAID;
    public static final boolean donateBuild = BuildFlags.PAID;
    public static final boolean noAdsBuild = BuildFlags.PAID;
    public static final boolean proMap = BuildFlags.PAID;
    public static final boolean proTracks = BuildFlags.PAID;
    public static final boolean trialBuild = BuildFlags.TRIAL;
    public static final boolean betaBuild = BuildFlags.TRIAL;
    public static final boolean playPurchase = BuildFlags.STORE;
    public static final boolean lite = BuildFlags.LITE;
    // The map download link goes to the Spanish national download centre in the IGN edition.
    public static final boolean downloadCenter = BuildFlags.IGN;
    public static final boolean downloadCenterAlt = BuildFlags.IGN;
    // Switches of other regional editions (a partner data page and map list, the Korean UTM-K
    // grid); off here.
    public static final boolean externalDataPage = false;
    public static final boolean partnerMaps = false;
    public static final boolean utmkEnabled = false;
    public static final boolean utmkBeta = false;
    public static final boolean noStatus = false;
}
