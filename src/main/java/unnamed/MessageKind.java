package unnamed;

/**
 * Kinds of toast message, as the int "tipo" that Aplicacion.showToastInternal switches on.
 */
public final class MessageKind {
    public static final int INFO = 1;
    public static final int SUCCESS = 2;
    public static final int OK = SUCCESS;
    public static final int WARNING = 3;
    public static final int ERROR = 4;

    private MessageKind() {
    }
}
