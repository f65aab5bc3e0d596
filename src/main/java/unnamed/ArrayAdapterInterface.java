/*
 * Contract whose implementations create arrays, find elements and name themselves.
 */
package unnamed;

public interface ArrayAdapterInterface {
	Object newArray(int size);

	int indexOf(Object obj);

	int size();

	String getName();
}
