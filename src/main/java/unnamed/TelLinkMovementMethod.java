/*
 * Extends the platform link movement method so that releasing a touch on a link containing "tel:"
 * opens the dialer with that number. Other links go to the default handling. One shared instance
 * comes from InstanceHolder.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;

public class TelLinkMovementMethod extends LinkMovementMethod {

    public static MovementMethod getInstance() {
        return InstanceHolder.get();
    }

    // Opens the dialer with the "tel:" part of the link
    public final boolean dial(String tel) {
        // Drops everything before the first "tel:". For example, "x tel:123" becomes "tel:123". A
        // start failure posts its message, if any, and reports false.
        tel = tel.substring(tel.indexOf("tel:"));

        Intent callIntent;
        callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(tel));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try
        {
            Aplicacion.instance.startActivity(callIntent);
        }
        catch (Exception e)
        {
            if (e.getMessage()!=null) Aplicacion.instance.postErrorMessage(e.getMessage(), 1, 3);
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        // any failure is swallowed and the event treated as handled
        try {
            int action = event.getAction();
            // only react when the touch is released
            if (action != MotionEvent.ACTION_UP) {
                // Down and move events are consumed without reaching the superclass. Only the
                // release goes on to the link lookup.
                return true;
            }

            if (buffer != null) {
                Layout layout = widget.getLayout();
                if (layout != null) {
                    int line = layout.getLineForVertical((int) event.getY());
                    int offset = layout.getOffsetForHorizontal(line, event.getX());
                    // Finds the character under the touch point and takes the first URL span that
                    // covers it.
                    URLSpan[] link = buffer.getSpans(offset, offset, URLSpan.class);
                    if (link != null && link.length > 0) {
                        String href = link[0].getURL();
                        if (href.contains("tel:")) {
                            return dial(href);
                        }
                    }
                }
            }

            // No layout, no span, or a non-tel link falls back to standard link handling.
            return super.onTouchEvent(widget, buffer, event);
        } catch (Exception ignored) {
            return true;
        }

    }

    public static abstract class InstanceHolder {
        /**
         * Created once, when InstanceHolder is first used by getInstance.
         */
        public static final TelLinkMovementMethod instance = new TelLinkMovementMethod();

        public static TelLinkMovementMethod get() {
            return instance;
        }
    }
}
