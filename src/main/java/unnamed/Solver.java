package unnamed;

/** A matrix decomposition: decompose factors a matrix; isInputModified says whether it overwrites the input. */
public interface Solver {
    boolean decompose(ReshapeMatrix matrix);

    boolean isInputModified();
}
