package unnamed;

public abstract class ServiceBase extends ComponentBase implements ComponentListener {
    public ServiceBase() {
    }

    /**
     * The marker is ignored; this behaves like the no-arg constructor.
     */
    public ServiceBase(ConstructorMarker4 marker) {
        this();
    }

}
