package unnamed;

/**
 * Callback that receives one Shape2 result.
 */
public interface ResultCallback2 {
    void onResult(Shape2 shape2);
}
