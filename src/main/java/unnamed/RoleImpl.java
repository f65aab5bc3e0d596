/*
 * Serializable Role value identified by id, name and element type. Equality and hashing use those
 * three fields, while builtIn is a separate flag left out of both.
 */
package unnamed;

import java.io.Serializable;

public class RoleImpl implements Role, Serializable {

    public final long id;
    public final OsmElement.ElementType type;
    public String name;
    public boolean builtIn;

    public RoleImpl(long id, String name, OsmElement.ElementType type) {
        // The name is checked before any field is set, so an over-long name fails construction,
        // and a null name fails on length().
        validateName(name);
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public final void validateName(String name) {
        // Names of 255 characters pass; 256 or more throw.
        if (name.length() >= 256) {
            throw new IllegalArgumentException("Role "
                    + "\""
                    + name
                    + "\""
                    + ": Role length is limited"
                    + "to less than 256 characters.");
        }

    }

    @Override
    public boolean isBuiltIn() {
        return this.builtIn;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Accepts any Role implementation and compares name, id and type through its getters.
        boolean isEqual = o != null && o instanceof Role;
        if (isEqual) {
            Role role = (Role) o;
            isEqual = getName().equals(role.getName())
                    && getId() == role.getId()
                    && getType() == role.getType();
        }

        return isEqual;
    }

    @Override
    public OsmElement.ElementType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int result = 11;
        result = 31 * result + name.hashCode();
        result = 31 * result + type.ordinal();
        // Folds the 64-bit id into an int by XOR of its high and low halves.
        result = 31 * result + (int) (id ^ (id >>> 32));
        return result;
    }
}
