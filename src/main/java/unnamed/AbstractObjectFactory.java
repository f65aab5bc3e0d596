/*
 * Abstract factory contract: create returns a Product, and recycle takes back any object.
 */
package unnamed;

public abstract class AbstractObjectFactory {
    public static class Product {
    }

    public abstract Product create();

    public abstract void recycle(final Object object);
}
