/*
 * A marker interface that adds no members to ReflectiveElement.
 */
package unnamed;

public interface ReflectiveProperty extends ReflectiveElement {
}
