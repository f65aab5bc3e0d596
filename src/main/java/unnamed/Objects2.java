package unnamed;

public abstract class Objects2 {
    /**
     * Returns the object, or throws NullPointerException with the message when it is null.
     */
    public static <T> T requireNonNull(T object, String message) {
        if (object == null) throw new NullPointerException(message);
        return object;
    }
}
