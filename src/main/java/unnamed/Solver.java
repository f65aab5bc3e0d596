package unnamed;

/** A matrix decomposition: decompose factors a matrix; isInputModified says whether it overwrites the input. */
public interface Solver {
    boolean decompose(Element2 matrix);

    boolean isInputModified();
}
