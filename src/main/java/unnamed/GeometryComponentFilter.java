package unnamed;

/**
 * Callback that receives one GeometryBase result.
 */
public interface GeometryComponentFilter {
    void onResult(GeometryBase shape2);
}
