package unnamed;

/**
 * Receives events, draws into a canvas from an engine, and exposes a result object.
 */
public interface Renderer {

    void onEvent(Notification3 event);

    void draw(Resource canvas, DataSource2 engine, boolean preview_);

    Object result();

}
