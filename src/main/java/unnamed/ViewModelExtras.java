/*
 * Picks the creation extras for a view-model owner: the owner's default extras when it supplies a
 * default factory, otherwise the shared empty extras.
 */
package unnamed;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import kotlin.jvm.internal.Intrinsics;

public abstract class ViewModelExtras {

    public static final CreationExtras creationExtras(ViewModelStoreOwner owner) {
        // A null owner fails here before the type check.
        Intrinsics.checkNotNullParameter(owner, "owner");
        return owner instanceof HasDefaultViewModelProviderFactory
                ? ((HasDefaultViewModelProviderFactory) owner).getDefaultViewModelCreationExtras()
                : CreationExtras.Empty.INSTANCE;
    }
}
