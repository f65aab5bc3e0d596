/*
 * Counter whose count is always the value given at construction; reset has no effect.
 */
package unnamed;

public final class FixedValue implements Counter {
	public final int value;
	
	public FixedValue(int value) {
		this.value = value;
	}

	@Override
	public void reset() {}

	@Override
	public int getCount() {
		return value;
	}

}
