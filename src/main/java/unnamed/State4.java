package unnamed;

/**
 * A theme's style for extruded (3D) elements; tile loaders hand it on to their hooks.
 */
public class State4 extends RenderStyle {
    /** The drawing level of the extrusion. */
    public int order;

    @Override
    public State4 build() {
        return (State4) self;
    }

    @Override
    public void addListener(Listener listener) {
        listener.onState(this, order);
    }
}
