/*
 * A factory whose create always returns the shared kind product. recycle casts the object to
 * Callback3 and passes it to accept, which calls onResult with this event.
 */
package unnamed;

public class RoutesChangedEvent extends AbstractObjectFactory {
    public static final AbstractObjectFactory.Product kind = new AbstractObjectFactory.Product();

    @Override
    public void recycle(Object object) {
        accept((Callback3) object);
    }

    @Override
    public AbstractObjectFactory.Product create() {
        return kind;
    }

    public void accept(Callback3 visitor) {
        visitor.onResult(this);
    }
}
