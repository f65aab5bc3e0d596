package unnamed;

/*
 * ElementProviders provide access to a primary element and to elements by index.
 */
public interface ElementProvider {
	/*
	 * Provides the primary element
	 */
	TreeNode5 getElement() throws DecodeException;
	/*
	 * Provides the element at the given index
	 */
	TreeNode5 getElementAt( int index ) throws DecodeException;
}
