/*
 * Maps a RenderStyle and an item count to one int result.
 */
package unnamed;

public interface IndexResolver {

  int resolve(RenderStyle widget, int totalItems);
}
