/*
 * Contract for looking up a set of entries from a render-theme style menu.
 */
package unnamed;
import org.oscim.theme.XmlRenderThemeStyleMenu;

import java.util.Set;

public interface Indexer {
    Set find(XmlRenderThemeStyleMenu menu);
}
