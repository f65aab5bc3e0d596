package unnamed;

/**
 * Default scheduler of the task framework, threads named RxCachedThreadScheduler-N.
 */
public class ViewScheduler extends NewThreadScheduler {
    public ViewScheduler() {
        super(new NamedThreadFactory("RxCachedThreadScheduler", Thread.NORM_PRIORITY, true));
    }
}
