package unnamed;

import java.util.Map;

/*
 * Abstract element provider holding a primary element and elements by index.
 */
public abstract class AbstractElementProvider implements ElementProvider {
	public PoiCategory primary = null;
	// elements indexed by given index 
	public Map elementsByIndex = null;

	@Override
	public PoiCategory getElement() throws DecodeException {
		// Stays null until a subclass assigns it, so callers get DecodeException.
		if ( primary == null ) {
			throw new DecodeException();
		}
		return primary;
	}

	@Override
	public PoiCategory getElementAt(int index) throws DecodeException {
		// Keys are boxed Integers; an absent key and a null value both throw.
		if ( elementsByIndex.get( index) == null  ) {
			throw new DecodeException();
		}
		return (PoiCategory) elementsByIndex.get( index );
	}
}
