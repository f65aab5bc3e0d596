package unnamed;

public final class DefaultEquality extends ArityLambda implements BlockFunction {
    public static final DefaultEquality INSTANCE = new DefaultEquality();

    @Override
    public final Boolean invoke(Object obj, Object obj2) {
        return Boolean.valueOf(Preconditions.areEqual(obj, obj2));
    }

    public DefaultEquality() {
        super(2);
    }
}
