package unnamed;

public class KeyedEvent extends AbstractObjectFactory {
	public final String value;
	public static final Product TYPE = new Product();
	public KeyedEvent(String value) {
		this.value = value;
	}

	/**
	 * The argument must be a KeyedEventListener; this event is passed to it.
	 */
	@Override
	public void recycle(Object encodeContext) {
		dispatch((KeyedEventListener)encodeContext);
	}

	@Override
	public Product create() {
		return TYPE;
	}

	public void dispatch(KeyedEventListener cbComponentClass) {
		cbComponentClass.accept(this);
	}
}
