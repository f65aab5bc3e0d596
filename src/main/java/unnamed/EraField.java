package unnamed;

import java.util.Locale;

public final class EraField extends x31 {
    public final t41 chronology;

    public EraField(t41 chrono) {
        super(ys1.h());
        chronology = chrono;
    }

    @Override
    public boolean B() {
        return false;
    }

    @Override
    public long F(final long instant) {
        int year = c(instant);
        if (year == 0) {
            return chronology.Y0(0, 1);
        } else {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public long G(final long instant) {
        int year = c(instant);
        if (year == 1) {
            return chronology.Y0(0, 1);
        } else {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public long H(final long instant) {
        return G(instant);
    }

    @Override
    public long J(final long instant) {
        return G(instant);
    }

    @Override
    public long K(final long instant) {
        return G(instant);
    }

    @Override
    public long L(final long instant, final int value) {
        // Only 0 and 1 are accepted.
        le2.h(this, value, 0, 1);
        final int currentEra = c(instant);
        if (currentEra == value) {
            return instant;
        }
        final int year = chronology.Q0(instant);
        // Switching era passes the negated year, e.g. 5 becomes -5.
        return chronology.Y0(instant, -year);
    }

    @Override
    public long N(final long instant, final String text,
                  final Locale locale) {
        return L(instant, sz2.h(locale).f(text));
    }

    @Override
    public int c(final long instant) {
        // Era 0 covers years up to and including 0; later years are era 1.
        return (chronology.Q0(instant) <= 0 ? 0 : 1);
    }

    @Override
    public String h(final int value,
                    final Locale locale) {
        return sz2.h(locale).g(value);
    }

    @Override
    public v22 p() {
        return wn6.q(w22.c());
    }

    @Override
    public int r(final Locale locale) {
        return sz2.h(locale).j();
    }

    @Override
    public int t() {
        return 1;
    }

    @Override
    public int u() {
        return 0;
    }

    @Override
    public v22 x() {
        return null;
    }

}
