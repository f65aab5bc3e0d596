package unnamed;

/**
 * Sliding window average calculation.
 * Time unit is milliseconds.
 */
public class SlidingAverage {

	/**
	 * Sample.
	 */
	public static class Sample {

		/**
		 * Next node.
		 */
		public Sample next;

		/**
		 * Value.
		 */
		public double value;

		/**
		 * Timestamp.
		 */
		public long timestamp;
	}

	/**
	 * Head.
	 */
	public Sample head;

	/**
	 * Tail.
	 */
	public Sample tail;

	/**
	 * Sum.
	 */
	public double sum;

	/**
	 * Count.
	 */
	public int count;

	/**
	 * Average.
	 */
	public double average;

	/**
	 * Window length in milliseconds.
	 */
	public long windowMillis;

	/**
	 * Add a sample.
	 * 
	 * @param timestamp timestamp of the sample.
	 * @param value value of the sample.
	 */
	public void add(final long timestamp, final double value) {

		// compute oldest time in window.
		final long oldest = System.currentTimeMillis() - windowMillis;

		// discard earlier samples.
		if (timestamp >= oldest) {

			// increase sum.
			sum += value;
			// increase count.
			count++;

			// new node.
			final Sample n = new SlidingAverage.Sample();
			// Eviction only looks at head, so samples are expected in non-decreasing timestamp
			// order; an older sample added later stays until those ahead of it expire.
			n.value = value;
			n.timestamp = timestamp;

			// tail is null only when the list is empty; head and tail are always set or cleared
			// together.
			if (tail == null) {
				// first node.
				head = n;
				tail = n;
			} else {
				// add at tail.
				tail.next = n;
				tail = n;
			}
		}

		// remove old values.
		evictBefore(oldest);

		// get new average if there's at least one sample.
		if (count > 0) {
			// e.g. samples 2 and 4 left in the window give 6 / 2 = 3.
			average = sum / count;
		} else {
			// otherwise average is zero.
			average = 0;
		}

	}

	/**
	 * @return current average.
	 */
	public double getAverage() {
		return average;
	}

	/**
	 * Evict all samples that happened before the given timestamp.
	 * 
	 * @param timestamp timestamp.
	 */
	public final void evictBefore(final long timestamp) {

		// remove samples while head is too old.
		while (head != null && head.timestamp < timestamp) {

			// decrease count.
			count--;

			// subtract value from sum.
			sum -= head.value;

			// remove head.
			head = head.next;
			// Clearing tail when the list empties makes the next add start a new list at head
			// instead of appending to a dropped node.
			if (head == null) {
				tail = null;
			}
		}
	}

	/**
	 * Reset all samples.
	 */
	public void reset() {
		sum = 0;
		count = 0;
		average = 0;
		head = null;
		tail = null;
	}

	/**
	 * The window is measured back from the wall clock at call time, not from the newest sample.
	 * Shrinking evicts at once; growing cannot bring back dropped samples.
	 */
	public void setWindowMillis(final long windowMillis) {
		this.windowMillis = windowMillis;

		// remove old values.
		evictBefore(System.currentTimeMillis() - windowMillis);
		average = count > 0 ? sum / count : 0;
	}

}
