package unnamed;

import androidx.lifecycle.LiveData;

/**
 * LiveData whose value setters are public.
 */
public class ObservableValue<T> extends LiveData<T> {
    /**
     * Both overrides only widen access and pass straight through to LiveData.
     */
    @Override
    public void l(T value) {
        super.l(value);
    }

    @Override
    public void n(T value) {
        super.n(value);
    }
}
