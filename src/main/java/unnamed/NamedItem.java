/*
 * Names an item whose count is always 1; equality and hash depend only on the name.
 */
package unnamed;

public class NamedItem extends CountProvider {
	public String name;
		
	public NamedItem(String name) {
		super();
		this.name = name;
	}

	@Override public int getCount() {
		return 1;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean equals(Object o) {
		if (o instanceof NamedItem) {
			return ((NamedItem)o).name.equals(name);
		}
		return false;
	}

	@Override public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
