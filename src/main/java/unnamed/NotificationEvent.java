package unnamed;

import android.graphics.Bitmap;

/**
 * Asks the app to put a message in front of the user (Aplicacion.showNotification): a text and an
 * optional picture. Listeners are EventCallback.
 */
public class NotificationEvent extends AbstractObjectFactory {
    public static final Product EVENT = new Product();

    public final String text;
    public final Bitmap bitmap;

    public NotificationEvent(String text, Bitmap bitmap) {
        this.text = text;
        this.bitmap = bitmap;
    }

    @Override
    public Product create() {
        return EVENT;
    }

    @Override
    public void recycle(Object listener) {
        ((EventCallback) listener).onEvent(this);
    }
}
