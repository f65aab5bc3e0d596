/*
 * Holds one shared default Product, created when the class initializes.
 */
package unnamed;

public abstract class DefaultSerializer extends AbstractObjectFactory {
    public static final Product DEFAULT = new Product();

}
