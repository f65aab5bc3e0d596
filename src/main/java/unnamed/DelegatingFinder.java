package unnamed;

/**
 * Exposes a {@code bi3} as a {@code ct1} by delegating to it.
 */
public class DelegatingFinder implements ct1, bi3 {
    public final bi3 delegate;

    public DelegatingFinder(bi3 delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns {@code delegate} as a {@code ct1}, unwrapping or wrapping it as needed.
     */
    public static ct1 wrap(bi3 delegate) {
        // instanceof is false for null, so a null delegate reaches the third branch and yields
        // null. et1 is checked before ct1, so it gets unwrapped.
        if (delegate instanceof et1) {
            return ((et1) delegate).b();
        } else if (delegate instanceof ct1) {
            return (ct1) delegate;
        } else if (delegate == null) {
            return null;
        }

        return new DelegatingFinder(delegate);
    }

    @Override
    public int a() {
        return delegate.a();
    }

    @Override
    public int b(dt1 p, String str, int start) {
        // Both overloads forward to delegate.c; a String is passed as a CharSequence.
        return delegate.c(p, str, start);
    }

    @Override
    public int c(dt1 p, CharSequence str, int start) {
        return delegate.c(p, str, start);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Two wrappers are equal when their delegates are equal.
        if (o instanceof DelegatingFinder) {
            final DelegatingFinder f = (DelegatingFinder) o;
            return delegate.equals(f.delegate);
        }
        return false;

    }
}
