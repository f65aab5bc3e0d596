/*
 * Signals a projective point that has no Cartesian-plane position.
 */
package unnamed;

public class NonCartesianPointException extends Exception {
    public NonCartesianPointException() {
        super("Projective point not representable on the Cartesian plane.");
    }
}
