/*
 * Pairs a public label with an index, exposing the index through IndexedItem.
 */
package unnamed;

public class LabeledIndex implements IndexedItem {

	public String label;
	public int index;
	
	@Override
	public int getIndex() {
		return index;
	}
}
