package unnamed;

/**
 * Base of the counted items (NamedItem): each says how many entries it stands for.
 */
public abstract class CountProvider {
    public abstract int getCount();
}
