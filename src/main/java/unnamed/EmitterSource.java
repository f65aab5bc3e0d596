package unnamed;

/**
 * The work of a DeferredTask made with create(): it reports its result or error to the emitter,
 * and may poll emitter.isCancelled() to stop early. A throw counts as an error.
 */
public interface EmitterSource {
    void subscribe(ResultEmitter emitter) throws Throwable;
}
