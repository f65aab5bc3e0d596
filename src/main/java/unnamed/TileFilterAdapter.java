package unnamed;

/**
 * Delegates to the filter of the given version; without one, everything is accepted.
 */
public class TileFilterAdapter implements MessageVisitor {
    public final MessageVisitor delegate;

    /**
     * Only V1_0 gets a CompatibilityChecker. Any other version leaves delegate null, so both
     * accept methods then return true.
     */
    public TileFilterAdapter(MapConfig2.FilterVersion filterVersion) {
        switch (filterVersion) {
            case V1_0:
                delegate = new CompatibilityChecker();
                break;
            default:
                // No filter.
                delegate = null;
        }
    }

    @Override
    public boolean acceptField(DefinitionMessage field) {
        return delegate == null || delegate.acceptField(field);
    }

    @Override
    public boolean acceptMessage(MessageReader field) {
        return delegate == null  || delegate.acceptMessage(field);
    }
}
