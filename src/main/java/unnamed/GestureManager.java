package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds the touch handlers of one view and the groups of gesture types that exclude each other:
 * a handler may not take a type while another handler of its group is in progress.
 */
public class GestureManager {
    public final List<Set<Integer>> pointerGroups = new ArrayList<>();
    public final List<TouchHandler> handlers = new ArrayList<>();

    public List getPointerGroups() {
        return pointerGroups;
    }

    public List getHandlers() {
        return handlers;
    }
}
