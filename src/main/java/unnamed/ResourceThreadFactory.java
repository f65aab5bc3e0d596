/*
 * Creates threads named glide-active-resources whose tasks run at background priority through
 * PriorityRunnable.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public class ResourceThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(new PriorityRunnable(this, runnable), "glide-active-resources");
    }
}
