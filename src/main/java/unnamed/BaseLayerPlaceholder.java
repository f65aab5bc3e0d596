/*
 * Abstract subclass of BaseLayer declaring no fields or methods of its own.
 */
package unnamed;

abstract public class BaseLayerPlaceholder extends BaseLayer {
}
