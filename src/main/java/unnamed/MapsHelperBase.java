package unnamed;

/**
 * Base of the maps database helpers (BaseMapsDbHelper); no caller uses a member of its own.
 */
public abstract class MapsHelperBase {
}
