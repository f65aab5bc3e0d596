/*
 * Wraps the calling thread in a ThreadHolder and returns it as a coroutine EventLoop.
 */
package unnamed;

import kotlinx.coroutines.EventLoop;

public abstract class EventLoops {
    public static final EventLoop currentThreadScheduler() {
        return new ThreadHolder( Thread.currentThread());
    }
}
