/*
 * Supplies one shared no-op Glide transition through a resolver factory. NoDataFactory ignores
 * both the data source and the size-change flag and returns INSTANCE every time.
 */
package unnamed;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

/**
 * Transition that declines all data: transition() always returns false.
 */
public class NullCoder implements Transition {
    public static final ResultResolver FACTORY = new NoDataFactory();

    public static ResultResolver getFactory() {
        return FACTORY;
    }

    public final static NullCoder INSTANCE = new NullCoder();

    @Override
    public boolean transition(Object data, Transition.ViewAdapter callback) {
        return false;
    }

    public static class NoDataFactory implements ResultResolver {


        @Override
        public Transition resolve(DataSource dataProvider, boolean sizeChange) {
            return INSTANCE ;
        }
    }
}
