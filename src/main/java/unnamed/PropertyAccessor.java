package unnamed;

/**
 * Writes and reads a value on target, and both directions also receive the overlay.
 */
public interface PropertyAccessor {
   void setValue(Object target, Overlay2 overlay, Object value);

   Object getValue(Object target, Overlay2 overlay);
}
