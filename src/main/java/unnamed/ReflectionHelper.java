package unnamed;

/**
 * Static access to the reflection factory; uses the full implementation
 * when it is on the classpath.
 */
public abstract class ReflectionHelper {
    public static final kotlin.jvm.internal.ReflectionFactory FACTORY;
    /**
     * A shared zero-length array, so callers need not allocate an empty one.
     */
    public static final kotlin.reflect.KClass[] EMPTY_ARRAY = new kotlin.reflect.KClass[0];

    static {
        kotlin.jvm.internal.ReflectionFactory implOpt = null;

        try {
            // The Kotlin reflection implementation is loaded by name, so it is used only when
            // present. Any of the listed failures falls back to the base ReflectionFactory.
            implOpt = (kotlin.jvm.internal.ReflectionFactory) Class
                    .forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl")
                    .newInstance();
        } catch (ClassNotFoundException
                | IllegalAccessException
                | InstantiationException
                | ClassCastException ignored) {
        }

        // FACTORY is never null.
        FACTORY = implOpt != null ? implOpt : new kotlin.jvm.internal.ReflectionFactory();
    }

    public static kotlin.reflect.KFunction getFunction(kotlin.jvm.internal.FunctionReference function) {
        return FACTORY.function(function);
    }

    public static kotlin.reflect.KClass getOrCreateKotlinClass(Class jClass) {
        return FACTORY.getOrCreateKotlinClass(jClass);
    }

    public static kotlin.reflect.KDeclarationContainer getOrCreateKotlinPackage(Class type) {
        // The second argument is always the empty string.
        return FACTORY.getOrCreateKotlinPackage(type, "");
    }

    public static kotlin.reflect.KProperty1 typeOf(kotlin.jvm.internal.PropertyReference1 property) {
        return FACTORY.property1(property);
    }

    public static kotlin.reflect.KProperty2 getTypeParameter(kotlin.jvm.internal.PropertyReference2 typeParameter) {
        return FACTORY.property2(typeParameter);
    }

    public static String renderLambda(kotlin.jvm.internal.Lambda lambda) {
        return FACTORY.renderLambdaToString(lambda);
    }

    public static String renderType(kotlin.jvm.internal.FunctionBase type) {
        return FACTORY.renderLambdaToString(type);
    }
}
