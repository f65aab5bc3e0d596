package unnamed;

/**
 * Common base of the plain value holders TitledItem and KeyStoreConfig; it holds nothing itself.
 */
public abstract class BaseItem {
}
