/*
 * Controller built on the tracker from TrackerProvider that applies to tasks whose conditions are
 * set and evaluates a Boolean input to its negation.
 */
package unnamed;

import android.content.Context;

public class NegatingController extends BaseController {

    public NegatingController(Context context, ExecutorProvider executorProvider) {
        super(TrackerProvider.getInstance(context, executorProvider)
                .getTracker());
    }

    @Override
    public boolean appliesTo(TaskSpec event) {
        return event.conditions.isSet();
    }

    @Override
    public boolean evaluate(final Object o) {
        // o must be a Boolean: another type throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        return negate((Boolean) o);
    }

    public boolean negate(final Boolean value) {
        return !value;
    }
}
