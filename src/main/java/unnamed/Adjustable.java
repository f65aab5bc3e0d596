package unnamed;

/**
 * Both methods take a path and whether it is closed, and return an Element2.
 */
public interface Adjustable extends Solver {
    Element2 adjust(Element2 path, boolean closed);
    Element2 adjustAll(Element2 path, boolean closed);
}
