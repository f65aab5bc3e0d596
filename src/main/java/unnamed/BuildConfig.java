package unnamed;

/**
 * Build switches read by the map file loader, with the values of their BuildFlags switches.
 */
public final class BuildConfig {

    private BuildConfig() {
    }

    public static final boolean fullVersion = BuildFlags.PAID;
    public static final boolean restricted = BuildFlags.RESTRICTED;
    public static final boolean vectorMapsEnabled = BuildFlags.MAPS_3D;
}
