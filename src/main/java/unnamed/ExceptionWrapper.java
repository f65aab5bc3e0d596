package unnamed;

public abstract class ExceptionWrapper {
    /**
     * Errors and runtime exceptions are returned as they are (errors thrown); a checked exception
     * is wrapped in a RuntimeException.
     */
    public static RuntimeException wrap(Throwable error) {
        if (error instanceof Error) throw (Error) error;
        if (error instanceof RuntimeException) return (RuntimeException) error;
        return new RuntimeException(error);
    }
}
