/*
 * Two-method contract: put offers an object and reports a boolean, get returns one.
 */
package unnamed;

public interface Supplier {
    boolean put(Object o);

    Object get();
}
