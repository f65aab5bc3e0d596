/*
 * Callback receiving a success flag and an untyped result object.
 */
package unnamed;

public interface ResultCallback {
    void onResult(boolean success, Object result);
}
