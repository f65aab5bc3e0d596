package unnamed;

public abstract class BaseEnabledItem implements MapLayer3 {
    /**
     * Items start enabled.
     */
    public boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }
}
