package unnamed;

/**
 * One button of the map's button bars: the code it is saved under, the action it runs, the view
 * id it gets, its icon and label, and its place when sorted.
 */
public class ActionEntry {
    public final int code;
    public final int actionId;
    public final int id;
    public final int icon;
    public final int order;
    public final int labelRes;

    public ActionEntry(int code, int actionId, int id, int icon, int order, int labelRes) {
        this.code = code;
        this.actionId = actionId;
        this.id = id;
        this.icon = icon;
        this.order = order;
        this.labelRes = labelRes;
    }
}
