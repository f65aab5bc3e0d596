/*
 * Abstract subclass of BaseMenu that adds no members of its own.
 */
package unnamed;

abstract public class AbstractMenuBase extends BaseMenu {
}
