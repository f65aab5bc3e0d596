package unnamed;

/**
 * One image's place in a shared texture: the texture and the region of it the image occupies.
 */
public class TileBinding {
    public final SpriteBatch texture;
    public final TileEntry.Region region;

    public TileBinding(SpriteBatch texture, TileEntry.Region region) {
        this.texture = texture;
        this.region = region;
    }
}
