/*
 * Checks that LayerRenderer.collectTiles locks each tile it puts into a TileSet, and that
 * collecting again into the same set does not lock the same tile twice. Clearing the set takes the
 * lock count back to zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileRendererTest {

    @Test
    public void collectingAgainUnlocksTheTilesOfThePreviousCall() {
        LayerRenderer renderer = new LayerRenderer();
        TileAddress tile = new TileAddress(new TileAddress.Node(), 0, 0, (byte) 1);
        tile.visible = true;
        tile.state = TileAddress.READY;
        // The array has a spare null slot; count marks only the first entry as in use.
        renderer.tiles.tiles = new TileAddress[]{tile, null};
        renderer.tiles.count = 1;
        TileSet drawn = new TileSet();

        renderer.collectTiles(drawn, false);
        renderer.collectTiles(drawn, false);
        // After two collections the lock count is 1, not 2, because the first call's locks were
        // given back.
        assertEquals(1, tile.locked);
        drawn.clear();
        assertEquals(0, tile.locked);
    }
}
