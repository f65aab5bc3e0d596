/*
 * Contract for objects that report whether they expired and expose a SimpleItem handle.
 */
package unnamed;

public interface Expirable {
   boolean isExpired();

   SimpleItem getHandle();
}
