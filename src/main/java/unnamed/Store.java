/*
 * Declares name-based lookup, removal and listing, plus listener registration.
 */
package unnamed;

import java.util.List;

public interface Store {
    boolean contains(String varName);

    boolean remove(String varName);

    List listItems(String varName);

    void addListener(Listener listener);
}
