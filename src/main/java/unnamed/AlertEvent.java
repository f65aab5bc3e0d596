package unnamed;

/**
 * A message for the user from a background part (navigation, measuring, the watch): text and an
 * optional detail (null when there is none). Listeners are AlertEventListener.
 */
public class AlertEvent extends AbstractObjectFactory {
    public static final Product TYPE = new Product();

    public final String text;
    public final String detail;

    public AlertEvent(String text) {
        this(text, null);
    }

    public AlertEvent(String text, String detail) {
        this.text = text;
        this.detail = detail;
    }

    @Override
    public Product create() {
        return TYPE;
    }

    @Override
    public void recycle(Object listener) {
        ((AlertEventListener) listener).onAlertEvent(this);
    }
}
