/*
 * Abstract overlay base that passes null for both wrapper constructor arguments.
 */
package unnamed;

abstract public class BaseOverlay extends OwnedValueWrapper {
    protected BaseOverlay() {
        super(null, null);
    }
}
