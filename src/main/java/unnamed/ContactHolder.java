/*
 * Reports whether a value is ready and returns it as Object.
 */
package unnamed;

public interface ContactHolder {
    boolean isReady();
    Object getValue();

}
