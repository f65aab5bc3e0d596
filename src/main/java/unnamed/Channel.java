/*
 * Declares a channel that takes string writes, reports an integer state and can be stopped.
 */
package unnamed;

public interface Channel {
	void write(String data);

	int getState();

	void stop();

	enum PayloadType {
		STRING,
		ARRAYBYTE
	}
}
