package unnamed;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;

public abstract class ViewModelExtras {

    /**
     * Owners without a default factory get the shared empty extras instead of null.
     */
    public static final ContextHolder creationExtras(ViewModelOwner owner) {
        NullChecks.checkParameterNotNull(owner, "owner");
        return owner instanceof HasDefaultViewModelProviderFactory
                ? ((HasDefaultViewModelProviderFactory) owner).getDefaultViewModelCreationExtras()
                : ContextHolder.EmptyContext.INSTANCE;
    }
}
