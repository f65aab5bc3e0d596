package unnamed;

/**
 * A theme's style for extruded (3D) elements; tile loaders hand it on to their hooks.
 */
public class ExtrusionStyle extends RenderStyle {
    /** The drawing level of the extrusion. */
    public int order;

    @Override
    public ExtrusionStyle build() {
        return (ExtrusionStyle) self;
    }

    @Override
    public void addListener(Listener listener) {
        listener.onState(this, order);
    }
}
