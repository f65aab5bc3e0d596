/*
 * Maps one Object to another through a single apply method.
 */
package unnamed;

public interface ValueMapper {
   Object apply(Object value);
}
