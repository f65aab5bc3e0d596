/*
 * Enumerates three alignments; all() returns a new array of them in declaration order.
 */
package unnamed;

public enum Alignment
{
    CENTER,
    LEFT,
    RIGHT;
    
    public static Alignment[] all() {
        return new Alignment[] { Alignment.CENTER, Alignment.LEFT, Alignment.RIGHT };
    }
}
