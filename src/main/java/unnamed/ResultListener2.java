/*
 * Callback pair: an error message, or a result id with its ForegroundInfo.
 */
package unnamed;

public interface ResultListener2 {
    void onError(String errorInfo);
    void onResult(String suuid, ForegroundInfo info);
}
