/*
 * Abstract subclass of BaseLayer that adds no members of its own.
 */
package unnamed;

public abstract class AbstractLayer extends BaseLayer {

}
