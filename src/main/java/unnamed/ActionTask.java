/*
 * Wraps a Kotlin no-argument function as a queued task that runs the function each time its next
 * delay is requested.
 */
package unnamed;
import kotlin.jvm.functions.Function0;

public final class ActionTask extends QueuedTask {
    public final String name2;
    public final boolean repeat;
    public final Function0 action;

    public ActionTask(String name, boolean repeat, Function0 action) {
        super(name, repeat);
        this.name2 = name;
        this.repeat = repeat;
        this.action = action;
    }

    @Override
    public long nextDelay() {
        action.invoke();
        return -1L;
    }
}
