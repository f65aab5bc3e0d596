package unnamed;

import java.util.List;

/**
 * Store of NamedItem2 entries; lookup and removal go by name.
 */
public interface NamedItemStore {
    List getAll();

    NamedItem2 findByName(String name);

    void add(NamedItem2 item);

    void removeByName(String name);
}
