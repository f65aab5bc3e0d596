/*
 * Wraps one object as a Glide Resource of size 1 that needs no recycling. It reports the object's
 * runtime class.
 */
package unnamed;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ObjectResource implements Resource {
    public final Object value;

    public ObjectResource(Object object) {
        // Throws on null, so value is never null.
        this.value = Preconditions.checkNotNull(object);
    }
    @Override
    public final Object get() {
        return value;
    }
    @Override
    public final int getSize() {
        return 1;
    }
    @Override
    public void recycle() {
        // Nothing to do
    }
    @Override
    public Class getResourceClass() {
        return value.getClass();
    }
}
