package unnamed;

/**
 * Default scheduler of the task framework, threads named RxNewThreadScheduler-N.
 */
public class EngineScheduler extends NewThreadScheduler {
    public EngineScheduler() {
        super(new NamedThreadFactory("RxNewThreadScheduler", Thread.NORM_PRIORITY, true));
    }
}
