/*
 * Declares one callback, accept, whose argument is itself another Acceptor.
 */
package unnamed;

public interface Acceptor {
    void accept(Acceptor v);
}
