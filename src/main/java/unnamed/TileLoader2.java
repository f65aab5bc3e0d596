/*
 * Contract with start, cancel, and execute taking a TileAddress and TileCallback.
 */
package unnamed;

public interface TileLoader2 {
    void start();
    void execute(TileAddress tileAddress, TileCallback tileCallback);
    void cancel();
}
