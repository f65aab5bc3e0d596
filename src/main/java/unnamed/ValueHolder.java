/*
 * Keeps the last value passed to setValue; getValue returns null until then.
 */
package unnamed;

public class ValueHolder extends TypedReceiver {
   public Object value = null;

   public ValueHolder(Class type) {
      super(type);
   }

   @Override
   public void setValue(Object value) {
      this.value = value;
   }

   public Object getValue() {
      return this.value;
   }
}
