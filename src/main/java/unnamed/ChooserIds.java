/*
 * Holds one integer identifier constant that other code uses by name.
 */
package unnamed;

public abstract class ChooserIds {
    public static final int afc_file_chooser_activity = 2131623938;
}
