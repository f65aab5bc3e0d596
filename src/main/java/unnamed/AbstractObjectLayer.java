/*
 * Abstract subclass of ObjectLayerBase that adds no members of its own.
 */
package unnamed;

public abstract class AbstractObjectLayer extends ObjectLayerBase {

}
