package unnamed;

public final class YearOfEraField extends qu1 {
	public final t41 chronology;

	public YearOfEraField(xs1 yearField, t41 chronology) {
		super(yearField, ys1.H());
		this.chronology = chronology;
	}

	@Override
	public long E(long instant) {
		return U().E(instant);
	}

	@Override
	public long F(long instant) {
		return U().F(instant);
	}

	@Override
	public long G(long instant) {
		return U().G(instant);
	}

	@Override
	public long L(long instant, int value) {
		le2.h(this, value, 1, t());
		// years at or before zero are counted backwards from 1
		return super.L(instant, chronology.Q0(instant) <= 0 ? 1 - value : value);
	}

	@Override
	public long a(long instant, int value) {
		return U().a(instant, value);
	}

	@Override
	public long b(long instant, long duration) {
		return U().b(instant, duration);
	}

	@Override
	public int c(long instant) {
		int year = U().c(instant);
		// Year 0 reads as 1 and year -1 as 2, so this never returns less than 1. L maps these
		// values back when chronology.Q0 gives zero or less.
		if (year <= 0) {
			year = 1 - year;
		}
		return year;
	}

	@Override
	public int m(long minuend, long subtrahend) {
		return U().m(minuend, subtrahend);
	}

	@Override
	public long n(long minuend, long subtrahend) {
		return U().n(minuend, subtrahend);
	}

	@Override
	public int t() {
		return U().t();
	}

	@Override
	public int u() {
		// 1, because c never returns zero or a negative year.
		return 1;
	}

	@Override
	public v22 x() {
		return chronology.m();
	}
}
