package unnamed;

/**
 * Base of the menus (AbstractMenuBase); no caller uses a member of its own.
 */
public abstract class BaseMenu {
}
