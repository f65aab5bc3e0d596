/*
 * Makes LiveData's protected setValue and postValue public by overriding them and delegating
 * unchanged.
 */
package unnamed;

import androidx.lifecycle.LiveData;

/**
 * LiveData whose value setters are public.
 */
public class ObservableValue<T> extends LiveData<T> {
    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
