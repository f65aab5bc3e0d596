package unnamed;

public final class DoubleArrayList extends q65 {
	public final double[] data;

	/**
	 * data keeps the constructor's size and is never replaced in this class.
	 */
	public DoubleArrayList(int size) {
		super(size);
		data = new double[size];
	}

	@Override
	public int c(Object object) {
		return arrayLength((double[]) object);
	}

	public final void add(double value) {
		double[] buffer = data;
		int i = b();
		d(i + 1);
		buffer[i] = value;
	}

	public int arrayLength(double[] array) {
		return array.length;
	}

	/**
	 * The result is a new array of length e().
	 */
	public final double[] toArray() {
		return (double[]) f(data, new double[e()]);
	}
}
