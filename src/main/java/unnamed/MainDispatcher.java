package unnamed;

public final class MainDispatcher extends qp1 {
    public static final MainDispatcher instance = new MainDispatcher();

    @Override
    public void a(op1 context, Runnable runnable) {
        // The context argument is ignored. Every runnable goes to yv1.i with na6.g and false.
        yv1.i.o(runnable, na6.g, false);
    }
}
