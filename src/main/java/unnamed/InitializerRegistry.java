/*
 * Collects ViewModel initializers and turns them into a ViewModelProvider.Factory. Each register
 * call converts the Kotlin class to its Java class and appends one initializer. build copies the
 * list as it stands into an array for InitializerViewModelFactory, so registrations made
 * afterwards need another build.
 */
package unnamed;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.InitializerViewModelFactory;
import androidx.lifecycle.viewmodel.ViewModelInitializer;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import java.util.ArrayList;
import java.util.List;

public final class InitializerRegistry {

    public final List initializers = new ArrayList();

    public final void register(KClass clazz, Function1 initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        // Nothing here checks for duplicates, so registering the same class twice appends two
        // entries.
        initializers.add(
                new ViewModelInitializer(JvmClassMappingKt.getJavaClass(clazz), initializer));
    }

    public final ViewModelProvider.Factory build() {
        return new InitializerViewModelFactory((ViewModelInitializer[]) initializers.toArray(new ViewModelInitializer[0]));
    }
}
