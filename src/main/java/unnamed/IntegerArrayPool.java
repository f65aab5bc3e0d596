/*
 * Creates int arrays and reports their lengths, under a fixed name and a fixed size of 4.
 */
package unnamed;

public final class IntegerArrayPool implements ArrayAdapterInterface {

	@Override
	public int[] newArray(int size) {
		return new int[size];
	}

	@Override
	public int indexOf(Object object) {
		// Throws ClassCastException for anything but an int[]; the result is the length, not a
		// position.
		int[] ia = (int[]) object;
		return lengthOf(ia);
	}

	public int lengthOf(int[] array) {
		return array.length;
	}

	@Override
	public String getName() {
		return "IntegerArrayPool";
	}

	@Override
	public int size() {
		return 4;
	}

}
