package unnamed;

/**
 * Base of the converters that report the type they handle (SingletonTypeSpec); no caller uses a
 * member of its own.
 */
public abstract class BaseTypeSpec {
}
