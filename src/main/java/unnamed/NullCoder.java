package unnamed;

/**
 * Coder that declines all data: handles() always returns false.
 */
public class NullCoder implements Coder {
    public static final ResultResolver FACTORY = new NoDataFactory();

    public static ResultResolver getFactory() {
        return FACTORY;
    }

    public final static NullCoder INSTANCE = new NullCoder();

    @Override
    public boolean handles(Object data, Callback callback) {
        return false;
    }

    /**
     * Ignores its arguments and always returns the shared INSTANCE. INSTANCE is read at call time,
     * so being declared after FACTORY does no harm.
     */
    public static class NoDataFactory implements ResultResolver {


        @Override
        public Coder resolve(DataSource2 dataProvider, boolean sizeChange) {
            return INSTANCE ;
        }
    }
}
