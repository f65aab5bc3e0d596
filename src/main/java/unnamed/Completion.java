package unnamed;

/**
 * A theme's style for labels; tile loaders hand it on to their hooks.
 */
public class Completion extends RenderStyle {

    @Override
    public Completion build() {
        return (Completion) self;
    }

    @Override
    public void addListener(Listener listener) {
        listener.onComplete(this);
    }

    @Override
    public void removeListener(Listener listener) {
        listener.onComplete(this);
    }
}
