/*
 * Callback interface that receives a single long timestamp value.
 */
package unnamed;

public interface TimestampListener {
	public abstract void onTimestamp(long timestamp);
}
