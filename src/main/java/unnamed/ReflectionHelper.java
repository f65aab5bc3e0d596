package unnamed;

/**
 * Static access to the reflection factory; uses the full implementation
 * when it is on the classpath.
 */
public abstract class ReflectionHelper {
    public static final dh5 FACTORY;
    /**
     * A shared zero-length array, so callers need not allocate an empty one.
     */
    public static final nk3[] EMPTY_ARRAY = new nk3[0];

    static {
        dh5 implOpt = null;

        try {
            // The Kotlin reflection implementation is loaded by name, so it is used only when
            // present. Any of the listed failures falls back to the base dh5.
            implOpt = (dh5) Class
                    .forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl")
                    .newInstance();
        } catch (ClassNotFoundException
                | IllegalAccessException
                | InstantiationException
                | ClassCastException ignored) {
        }

        // FACTORY is never null.
        FACTORY = implOpt != null ? implOpt : new dh5();
    }

    public static qk3 getFunction(sy2 function) {
        return FACTORY.a(function);
    }

    public static nk3 getOrCreateKotlinClass(Class jClass) {
        return FACTORY.b(jClass);
    }

    public static pk3 getOrCreateKotlinPackage(Class type) {
        // The second argument is always the empty string.
        return FACTORY.c(type, "");
    }

    public static tk3 typeOf(xk4 property) {
        return FACTORY.d(property);
    }

    public static uk3 getTypeParameter(s75 typeParameter) {
        return FACTORY.e(typeParameter);
    }

    public static String renderLambda(ry2 lambda) {
        return FACTORY.f(lambda);
    }

    public static String renderType(km3 type) {
        return FACTORY.g(type);
    }
}
