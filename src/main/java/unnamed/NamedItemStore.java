package unnamed;

import java.util.List;

/**
 * Store of NamedItem entries; lookup and removal go by name.
 */
public interface NamedItemStore {
    List getAll();

    NamedItem findByName(String name);

    void add(NamedItem item);

    void removeByName(String name);
}
