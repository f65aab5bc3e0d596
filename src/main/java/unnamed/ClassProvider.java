package unnamed;

/**
 * A type of provider that provides a class.
 */
public interface ClassProvider extends NamedSource
{
    Class getType();
}
