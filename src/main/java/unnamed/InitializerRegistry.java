package unnamed;

import androidx.lifecycle.p;

import java.util.ArrayList;
import java.util.List;

public final class InitializerRegistry {

    public final List initializers = new ArrayList();

    /**
     * Entries are kept in registration order. Both arguments must be non-null.
     */
    public final void register(LabelledItem clazz, Function1 initializer) {
        Preconditions.checkNotNull(clazz, "clazz");
        Preconditions.checkNotNull(initializer, "initializer");
        initializers.add(
                new ClassInitializerEntry(ClassMapper.of(clazz), initializer));
    }

    public final p.b build() {
        // toArray copies the list, so registrations made after build do not reach the returned
        // factory.
        return new InitializerFactory((ClassInitializerEntry[]) initializers.toArray(new ClassInitializerEntry[0]));
    }
}
