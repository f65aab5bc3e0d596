package unnamed;

/**
 * Work that ends with one value, with nothing or with an error, started when subscribed:
 * subscribeOn picks the scheduler it runs on, observeOn the one its outcome is delivered on.
 */
public class MapsListTask {

    public interface Source {
        void run(MapsListCallback callback) throws Exception;
    }

    private final Source source;
    private final Scheduler runOn;
    private final Scheduler deliverOn;

    private MapsListTask(Source source, Scheduler runOn, Scheduler deliverOn) {
        this.source = source;
        this.runOn = runOn;
        this.deliverOn = deliverOn;
    }

    public static MapsListTask create(Source source) {
        return new MapsListTask(source, null, null);
    }

    public MapsListTask subscribeOn(Scheduler scheduler) {
        return new MapsListTask(source, scheduler, deliverOn);
    }

    public MapsListTask observeOn(Scheduler scheduler) {
        return new MapsListTask(source, runOn, scheduler);
    }

    public Disposable subscribe(ValueConsumer onSuccess, ValueConsumer onError, Runnable onComplete) {
        final MapsListCallback callback = new MapsListCallback(onSuccess, onError, onComplete, deliverOn);
        final Runnable work = () -> {
            try {
                source.run(callback);
            } catch (Exception e) {
                callback.onError(e);
            }
        };
        if (runOn != null) runOn.scheduleDirect(work);
        else work.run();
        return callback;
    }
}
