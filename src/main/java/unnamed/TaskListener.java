package unnamed;

/**
 * Where a TaskExecutor hands work back to its owner's thread (RenderEngine posts it).
 */
public interface TaskListener {
    void post(Runnable task);
}
