/*
 * Contract for a prioritized, cancellable request that reports a T or an Exception to a callback
 * and exposes its DataSource and result class.
 */
package unnamed;
import com.bumptech.glide.load.DataSource;

public interface RequestTask<T> {
    
    void execute(Priority priority, RequestCallback<T> listener);
    
    void cancel();

    void cleanup();
    
    DataSource getType();
    
    Class<T> getResultType();
    
    interface RequestCallback<T> {
        void onSuccess(T value);
        void onError(Exception e);
    }
}
