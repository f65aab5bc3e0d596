/*
 * Declares an abstract layer type that adds nothing to BaseLayer.
 */
package unnamed;

public abstract class AbstractBaseLayer extends BaseLayer {
}
