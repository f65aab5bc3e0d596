package unnamed;

public final class IdentitySelector extends ArityLambda implements Function1 {
    public static final IdentitySelector INSTANCE = new IdentitySelector();

    @Override
    public final Object invoke(Object obj) {
        return obj;
    }

    public IdentitySelector() {
        super(1);
    }
}
