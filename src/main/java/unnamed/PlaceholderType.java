/*
 * ZoomController subclass that adds no members of its own.
 */
package unnamed;

public class PlaceholderType extends ZoomController {
}
