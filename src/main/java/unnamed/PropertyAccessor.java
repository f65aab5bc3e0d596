/*
 * Reads and writes a value on a target object for a given KotlinProperty.
 */
package unnamed;

public interface PropertyAccessor {
   void setValue(Object target, KotlinProperty overlay, Object value);

   Object getValue(Object target, KotlinProperty overlay);
}
