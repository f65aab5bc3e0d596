/*
 * Collects doubles into one fixed-size array, using Kotlin's PrimitiveSpreadBuilder position
 * counter as the fill level, then copies them out through the builder's toArray.
 */
package unnamed;

import kotlin.jvm.internal.PrimitiveSpreadBuilder;

public final class DoubleArrayList extends PrimitiveSpreadBuilder {
	public final double[] data;

	public DoubleArrayList(int size) {
		super(size);
		data = new double[size];
	}

	@Override
	public int getSize(Object object) {
		return arrayLength((double[]) object);
	}

	/**
	 * Capacity is the constructor's size. Each call advances the position, then stores into that
	 * slot, so calls beyond capacity run past the array.
	 */
	public final void add(double value) {
		double[] buffer = data;
		int i = getPosition();
		setPosition(i + 1);
		buffer[i] = value;
	}

	public int arrayLength(double[] array) {
		return array.length;
	}

	/**
	 * The result is a new array of length size().
	 */
	public final double[] toArray() {
		return (double[]) toArray(data, new double[size()]);
	}
}
