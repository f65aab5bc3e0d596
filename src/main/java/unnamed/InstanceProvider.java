/*
 * Lazily creates a DefaultInstanceProvider unless the public instance field is already set.
 */
package unnamed;

public abstract class InstanceProvider {

    public static InstanceProvider instance;

    public static InstanceProvider getInstance() {
        if (instance == null) instance = new DefaultInstanceProvider();
        return instance;
    }

}
