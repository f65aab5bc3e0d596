package unnamed;

/**
 * Default scheduler of the task framework, threads named RxComputationThreadPool-N.
 */
public class ModelScheduler extends NewThreadScheduler {
    public ModelScheduler() {
        super(new NamedThreadFactory("RxComputationThreadPool", Thread.NORM_PRIORITY, true));
    }
}
