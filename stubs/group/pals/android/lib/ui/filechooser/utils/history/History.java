// android-filechooser (group.pals): small working replacement; the chooser's browsing history.
package group.pals.android.lib.ui.filechooser.utils.history;

/**
 * The folders visited, most recent last. The app only passes it around as a type.
 */
public interface History<A> {

    void push(A item);

    int size();
}
