package unnamed;

/**
 * Callback that receives one Shape2 result.
 */
public interface GeometryComponentFilter {
    void onResult(Shape2 shape2);
}
