/*
 * Contract for cloneable objects whose clone returns this same interface type, plus a process
 * method taking and returning an int.
 */
package unnamed;

public interface Copyable extends Cloneable {
    Copyable clone();

    int process(int offset);
}
