/*
 * Single-method callback that receives an EventHolder result.
 */
package unnamed;

public interface ResultCallback7 {
    void onResult(EventHolder eventHolder);
}
