package unnamed;

public abstract class SourceWrappers {

    /**
     * Only a ContinuationState can supply a reusable wrapper, and only while that wrapper is still
     * valid. Every other case builds a new one.
     */
    public static final SourceWrapper wrap(Continuation continuation) {
        if (!(continuation instanceof ContinuationState)) {
            return new SourceWrapper(continuation, 1);
        }
        SourceWrapper locked = ((ContinuationState) continuation).getWrapper();

        if (locked != null) {
            SourceWrapper wrapper = (locked.isValid() ? locked : null);

            if (wrapper != null) {
                return wrapper;
            }
        }
        return new SourceWrapper(continuation, 2);
    }
}
