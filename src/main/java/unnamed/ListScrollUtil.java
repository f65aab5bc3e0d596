/*
 * Forwards list scroll queries and scrolling to the ListView's own methods through the nested
 * ListScrollImpl; canScrollList takes a positive direction for down and a negative one for up.
 */
package unnamed;

import android.widget.ListView;

public abstract class ListScrollUtil {

    public static boolean canScrollList(ListView list, int direction) {
        return ListScrollImpl.canScrollList(list,direction);
    }

    public static void scrollListBy(ListView list, int y) {
        ListScrollImpl.scrollListBy(list, y);
    }

    public abstract static class ListScrollImpl {
        public static boolean canScrollList(ListView list, int direction) {
            return list.canScrollList(direction);
        }

        public static void scrollListBy(ListView list, int y) {
            list.scrollListBy(y);
        }

    }

}
