/*
 * Message tagged with a MessageType kind and delivered by visiting a listener; its factory create
 * always returns the shared TYPE product.
 */
package unnamed;

public class TypedMessage extends AbstractObjectFactory {
    public final MessageType kind;
    public static final AbstractObjectFactory.Product TYPE = new AbstractObjectFactory.Product();
    public enum MessageType{
        SERVICIO,
        COORDENADAS,
        INEXCLUSION,
        OUTGEOFENCE,
        ERROR_SERVICE;
        MessageType(){

        }
    }
    /**
     * The object must be a TypedMessageListener, or the cast throws; it then receives this
     * message.
     */
    @Override
    public void recycle(Object object) {
        this.visit((TypedMessageListener)object);
    }

    @Override
    public AbstractObjectFactory.Product create() {
        return TypedMessage.TYPE;
    }

    public TypedMessage(MessageType kind){
        this.kind = kind;
    }

    public void visit(TypedMessageListener v){
        v.onTypedMessage(this);
    }
}
