/*
 * Rejects a parallelism level below one by throwing IllegalArgumentException that names the bad
 * value.
 */
package unnamed;

public abstract class ParallelismChecks {

    public static final void checkParallelism(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
        }
    }

}
