package unnamed;

/**
 * Anything shown on screen that can be closed: popups and menus kept in one field.
 */
public interface Dismissable {
    void dismiss();
}
