package unnamed;

import java.util.Collection;

/**
 * One named layer of a decoded vector tile: its shapes, each carrying its attributes as user data.
 */
public class MvtLayer {
    public final String name;
    public final Collection shapes;

    public MvtLayer(String name, Collection shapes) {
        this.name = name;
        this.shapes = shapes;
    }

    public String getName() {
        return name;
    }

    public Collection getShapes() {
        return shapes;
    }

    @Override
    public String toString() {
        return "Layer{name='" + name + "', shapes=" + shapes + "}";
    }
}
