package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Each method passes its arguments unchanged to the tj3 method of the same name.
 */
public abstract class JobKt {
    public static final el1 a(ij3 job) {
        return tj3.a(job);
    }

    public static el1 b(ij3 job, int i, Object obj) {
        return tj3.b(job, i, obj);
    }

    public static final void c(op1 context, CancellationException cancellationException) {
        tj3.c(context, cancellationException);
    }

    public static void d(op1 context, CancellationException cancellationException, int i, Object obj) {
        tj3.d(context, cancellationException, i, obj);
    }

    public static final void e(op1 context) {
        tj3.e(context);
    }

    public static final void f(ij3 job) {
        tj3.f(job);
    }
}
