package unnamed;

/**
 * A bucket drawn from textures: its quads' vertices and the texture items (batches) they use.
 */
public abstract class DrawableLayer extends RenderNode {
    public SpriteBatch batches;

    public DrawableLayer(byte type) {
        super(type, false, true);
    }

    @Override
    public void clear() {
        while (batches != null) {
            SpriteBatch b = batches;
            batches = b.next;
            b.release();
        }
        super.clear();
    }
}
