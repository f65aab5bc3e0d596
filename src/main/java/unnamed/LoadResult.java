/*
 * Four outcomes a load can report; DELAYED is distinct from both success and failure.
 */
package unnamed;

public enum LoadResult {
    SUCCESS,

    FAILED,

    TILE_NOT_FOUND,

    DELAYED,
    ;
}
