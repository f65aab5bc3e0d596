package unnamed;

import android.content.Context;

import java.util.Set;

/**
 * A touch handler whose gesture lasts over several events: it tells which gesture types it
 * handles and whether its gesture is in progress.
 */
public abstract class PointerTrackingHandler extends TouchHandler {

    public PointerTrackingHandler(Context context, GestureManager registry) {
        super(context, registry);
    }

    public abstract Set getPointerIds();

    public abstract boolean isInProgress();
}
