package unnamed;

/*
 * ElementProviders provide access to a primary element and to elements by index.
 */
public interface ElementProvider {
	/*
	 * Provides the primary element
	 */
	Element getElement() throws DecodeException;
	/*
	 * Provides the element at the given index
	 */
	Element getElementAt( int index ) throws DecodeException;
}
