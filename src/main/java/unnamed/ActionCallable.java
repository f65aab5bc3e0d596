/*
 * Wraps an Action as a Callable whose call runs the action and always returns null.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class ActionCallable implements Callable
{
    public final Action action;
    
    public ActionCallable(final Action action) {
        this.action = action;
    }
    
    @Override
    public final Object call() {
        this.action.run();
        return null;
    }
}
