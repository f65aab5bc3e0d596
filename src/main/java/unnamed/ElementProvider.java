package unnamed;

/*
 * ElementProviders provide access to a primary element and to elements by index.
 */
public interface ElementProvider {
	/*
	 * Provides the primary element
	 */
	PoiCategory getElement() throws DecodeException;
	/*
	 * Provides the element at the given index
	 */
	PoiCategory getElementAt( int index ) throws DecodeException;
}
