package unnamed;

/**
 * A theme's style for extruded (3D) elements; tile loaders hand it on to their hooks.
 */
public class State4 {
}
