package unnamed;

/**
 * A tag of a map element: a name and its value (value may be null).
 */
public class Item2 {
    public final String name;
    public final String value;

    public Item2(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Item2)) return false;
        Item2 other = (Item2) obj;
        return TextureLoader.equal(name, other.name) && TextureLoader.equal(value, other.value);
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
